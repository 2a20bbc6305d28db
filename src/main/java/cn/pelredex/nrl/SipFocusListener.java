/*
 * Forwards focus changes on SIP dial controls to SipPhoneActivity, passing the stored view and the
 * view whose focus changed. Action 0 casts the stored view to LinearLayout for applyHistoryFocus.
 * Any other value casts it to EditText for applyFieldFocus, so the stored view must match the
 * action or the cast throws.
 */
package cn.pelredex.nrl;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/** SIP 拨号控件固定焦点回调。 */
public final class SipFocusListener implements View.OnFocusChangeListener {
    public final int action;
    public final SipPhoneActivity activity;
    public final View view;

    public SipFocusListener(SipPhoneActivity activity, View view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override public final void onFocusChange(View changedView, boolean hasFocus) {
        switch (action) {
            case 0:
                SipPhoneActivity.applyHistoryFocus(activity, (LinearLayout) view, changedView, hasFocus);
                break;
            default:
                SipPhoneActivity.applyFieldFocus(activity, (EditText) view, changedView, hasFocus);
                break;
        }
    }
}
