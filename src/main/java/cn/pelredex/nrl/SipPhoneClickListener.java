/*
 * One listener class serves all the phone screen's buttons. The index fixed at construction picks
 * the SipPhoneActivity handler: 0 dial, 1 hang up, 2 answer, 3 delete, 4 speaker, 5 mute, 6
 * settings, 7 register and 8 clear. Any other index, including a negative one, goes to the back
 * handler.
 */
package cn.pelredex.nrl;

import android.view.View;

public final class SipPhoneClickListener implements View.OnClickListener {

    public final SipPhoneActivity activity;

    public final int index;

    @Override
    public void onClick(View v) {
        switch(index) {
        case 0: {
            SipPhoneActivity.onDialClick(activity, v);
            return;
        }
        case 1: {
            SipPhoneActivity.onHangupClick(activity, v);
            return;
        }
        case 2: {
            SipPhoneActivity.onAnswerClick(activity, v);
            return;
        }
        case 3: {
            SipPhoneActivity.onDeleteClick(activity, v);
            return;
        }
        case 4: {
            SipPhoneActivity.onSpeakerClick(activity, v);
            return;
        }
        case 5: {
            SipPhoneActivity.onMuteClick(activity, v);
            return;
        }
        case 6: {
            SipPhoneActivity.onSettingsClick(activity, v);
            return;
        }
        case 7: {
            SipPhoneActivity.onRegisterClick(activity, v);
            return;
        }
        case 8: {
            SipPhoneActivity.onClearClick(activity, v);
            return;
        }
        default: {
            SipPhoneActivity.onBackClick(activity, v);
        }
        }
    }

    public SipPhoneClickListener(SipPhoneActivity host, int index) {
        this.index = index;
        this.activity = host;
    }
}
