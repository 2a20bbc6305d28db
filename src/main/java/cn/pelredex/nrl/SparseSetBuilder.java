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
    public void onBytes(byte[] bytes) {
        MainActivity.onHbpAmbeFrame((MainActivity)activity, frozen, bytes);
    }

    @Override
    public void onString(String message) {
        MainActivity.onHbpLog((MainActivity)activity, frozen, message);
    }

    @Override
    public void onCode(int code, String hex) {
        // The order differs from the other callbacks here: the code comes before the flag.
        MainActivity.onHbpStateChange((MainActivity)activity, code, frozen, hex);
    }

    @Override
    public void onValues(int value, int slot) {
        MainActivity.onHbpCallStart((MainActivity)activity, frozen, value, slot);
    }

    @Override
    public void onTiming(int sourceId, int targetId, int durationSec) {
        MainActivity.onHbpCallEnd((MainActivity)activity, frozen, sourceId, targetId, durationSec);
    }
}
