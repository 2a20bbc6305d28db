/*
 * Routes a click on a SIP dial control to SipPhoneActivity, passing the stored text and the
 * clicked view. Action 0 fills the target from history, 1 appends a digit through
 * appendDigitRegular, and any other value appends one through appendDigitCompact.
 */
package cn.pelredex.nrl;

import android.view.View;

/** SIP 拨号控件固定点击回调。 */
public final class SipClickListener implements View.OnClickListener {
    public final int action;
    public final SipPhoneActivity activity;
    public final String text;

    public SipClickListener(SipPhoneActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override public final void onClick(View view) {
        switch (action) {
            case 0:
                SipPhoneActivity.fillTargetFromHistory(activity, text, view);
                break;
            case 1:
                SipPhoneActivity.appendDigitRegular(activity, text, view);
                break;
            default:
                SipPhoneActivity.appendDigitCompact(activity, text, view);
                break;
        }
    }
}
