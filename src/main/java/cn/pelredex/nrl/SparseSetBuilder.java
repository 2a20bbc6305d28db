package cn.pelredex.nrl;

/**
 * A listener forwarding events to MainActivity together with a flag.
 */
public final class SparseSetBuilder
        implements ProtocolListener {
    public final Object activity;
    /**
     * The flag passed along with every forwarded event.
     */
    public boolean frozen;

    public SparseSetBuilder(MainActivity activity, boolean frozen) {
        this.activity = activity;
        this.frozen = frozen;
    }

    @Override
    public void onVoiceFrame(byte[] bytes) {
        MainActivity.I7((MainActivity)activity, frozen, bytes);
    }

    @Override
    public void onLog(String message) {
        MainActivity.F7((MainActivity)activity, frozen, message);
    }

    @Override
    public void onStateChanged(int code, String hex) {
        // The order differs from the other callbacks here: the code comes before the flag.
        MainActivity.J7((MainActivity)activity, code, frozen, hex);
    }

    @Override
    public void onCallStart(int value, int slot) {
        MainActivity.H7((MainActivity)activity, frozen, value, slot);
    }

    @Override
    public void onCallEnd(int sourceId, int targetId, int durationSec) {
        MainActivity.G7((MainActivity)activity, frozen, sourceId, targetId, durationSec);
    }
}
