/*
 * Runnable that calls one SipClient action chosen by kind: 0 runStopRingtoneOnMain, 1
 * startVibration, and any other kind reapEndedCalls.
 */
package cn.pelredex.nrl;

public final class SipTaskRunnable implements Runnable {
    public final int kind;
    public final SipClient client;

    public SipTaskRunnable(SipClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                client.runStopRingtoneOnMain();
                return;
            case 1:
                client.startVibration();
                return;
            default:
                client.reapEndedCalls();
                return;
        }
    }
}
