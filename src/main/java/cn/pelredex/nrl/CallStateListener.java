/*
 * Listens to SIP events and, on an incoming call or on any call state that is not hung-up, ended
 * or failed, posts MainActivityTask kind 15 to the activity's UI handler; errors and registration
 * changes are ignored.
 */
package cn.pelredex.nrl;

public final class CallStateListener implements SipListener {
    public final MainActivity activity;

    public CallStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCallState(String state, String peer) {
        // A null state is skipped, and these are prefix checks, so any state text that begins with
        // one of these words counts as finished.
        if (state != null && !state.startsWith("已挂断") && !state.startsWith("通话结束") && !state.startsWith("通话失败")) {
            MainActivity.getUiHandler(activity).post(new MainActivityTask(this.activity, 15));
        }
    }

    @Override
    public final void onError(String message) {
    }

    @Override
    public final void onIncoming(String from) {
        MainActivity.getUiHandler(activity).post(new MainActivityTask(activity, 15));
    }

    @Override
    public final void onSipState(String line, boolean registered) {
    }
}
