package cn.pelredex.nrl;

/**
 * A listener forwarding events to MainActivity together with a flag.
 */
public final class HbpEventListener
        implements ProtocolListener {
    public final MainActivity activity;
    /**
     * The flag passed along with every forwarded event.
     */
    public boolean bm;

    public HbpEventListener(MainActivity activity, boolean bm) {
        this.activity = activity;
        this.bm = bm;
    }

    @Override
    public void onVoiceFrame(byte[] bytes) {
        MainActivity.onHbpAmbeFrame(activity, bm, bytes);
    }

    @Override
    public void onLog(String message) {
        MainActivity.onHbpLog(activity, bm, message);
    }

    @Override
    public void onStateChanged(int state, String message) {
        // The order differs from the other callbacks here: the state comes before the flag.
        MainActivity.onHbpStateChange(activity, state, bm, message);
    }

    @Override
    public void onCallStart(int sourceId, int talkGroup) {
        MainActivity.onHbpCallStart(activity, bm, sourceId, talkGroup);
    }

    @Override
    public void onCallEnd(int sourceId, int targetId, int durationSec) {
        MainActivity.onHbpCallEnd(activity, bm, sourceId, targetId, durationSec);
    }
}
