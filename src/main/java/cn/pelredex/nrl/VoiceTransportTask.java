package cn.pelredex.nrl;

/**
 * Voice-room transport shown on the main screen. Kind 0 reports the UDP path ready or dropped back
 * to the WebSocket; any other kind only redraws the signal line with fresh statistics.
 */
public final class VoiceTransportTask implements Runnable {
    public final RadioActions actions;
    public final boolean ready;
    public final int kind;

    public VoiceTransportTask(RadioActions actions, boolean ready, int kind) {
        this.actions = actions;
        this.ready = ready;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) new ScreenStateTask(actions.activity, ready, 0).run();
        MainActivity.updateSignal(actions.activity);
    }
}
