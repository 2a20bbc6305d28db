/*
 * Runnable posted on behalf of RadioActions: kind 0 reapplies the activity's current state, kinds
 * 1 and 2 pause and resume the voice engine, and any other kind runs a scheduled reconnect.
 */
package cn.pelredex.nrl;

public final class ServiceActionTask implements Runnable {
    public final RadioActions host;
    public final int kind;

    public ServiceActionTask(RadioActions host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = host.activity;
                MainActivity.applyState(activity, MainActivity.currentState(activity));
                return;
            }
            case 1:
                // With no voice engine, kinds 1 and 2 do nothing.
                if (MainActivity.voiceEngine(host.activity) != null) {
                    MainActivity.voiceEngine(host.activity).paused = true;
                    return;
                }
                return;
            case 2:
                if (MainActivity.voiceEngine(host.activity) != null) {
                    MainActivity.voiceEngine(host.activity).paused = false;
                    return;
                }
                return;
            default:
                MainActivity activity = host.activity;
                // The retry task is cleared first so a new one can be scheduled. Reconnect happens
                // only when auto-reconnect is on, no connect is under way and the user has not
                // stopped the link.
                MainActivity.setRetryTask(activity, null);
                if (MainActivity.isAutoReconnectEnabled(activity) && !MainActivity.isConnecting(activity) && !MainActivity.isUserStopped(activity)) {
                    MainActivity.connectVoice(activity);
                    return;
                }
                return;
        }
    }
}
