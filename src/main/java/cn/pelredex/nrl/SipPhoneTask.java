/*
 * Runnable for SipPhoneActivity whose kind, fixed at construction, picks the work: kind 0
 * refreshes the call state, and any other kind updates the call timer.
 */
package cn.pelredex.nrl;

public final class SipPhoneTask implements Runnable {

    public final SipPhoneActivity activity;

    public final int kind;

    @Override
    public void run() {
        switch(kind) {
        case 0: {
            SipPhoneActivity.refreshCallState(activity);
            return;
        }
        default: {
            SipPhoneActivity.updateCallTimer(activity);
            return;
        }
        }
    }

    public SipPhoneTask(SipPhoneActivity host, int kind) {
        this.kind = kind;
        this.activity = host;
    }
}
