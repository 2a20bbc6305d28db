/*
 * Passes its stored text to SipPhoneActivity: action 0 calls handleIncoming and any other value
 * calls handleError, both with the activity given at construction.
 */
package cn.pelredex.nrl;

/** SIP Activity 的固定文本回调。 */
public final class SipActionTask implements Runnable {
    public final int action;
    public final SipPhoneActivity activity;
    public final String text;

    public SipActionTask(SipPhoneActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                SipPhoneActivity.handleIncoming(activity, text);
                break;
            default:
                SipPhoneActivity.handleError(activity, text);
                break;
        }
    }
}
