/*
 * Wraps one SipRuntime action in a Runnable selected by a mode that is fixed at construction. run
 * passes the stored runtime to the matching static SipRuntime method. Modes 0 to 10 each name one
 * method, and every other value, negatives included, falls to triggerRetry, so a new action needs
 * a fresh mode number.
 */
package cn.pelredex.nrl;

public final class SipRuntimeTask implements Runnable {
    public final int mode;
    public final SipRuntime runtime;

    public SipRuntimeTask(SipRuntime runtime, int mode) {
        this.mode = mode;
        this.runtime = runtime;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SipRuntime.retryIfIdle(runtime);
                break;
            case 1:
                SipRuntime.answerInternal(runtime);
                break;
            case 2:
                SipRuntime.reconnectNow(runtime);
                break;
            case 3:
                SipRuntime.startIfStopped(runtime);
                break;
            case 4:
                SipRuntime.showIncomingCall(runtime);
                break;
            case 5:
                SipRuntime.reconnectAfterEnable(runtime);
                break;
            case 6:
                SipRuntime.scheduleRetryDelayed(runtime);
                break;
            case 7:
                SipRuntime.hangupClient(runtime);
                break;
            case 8:
                SipRuntime.reloadConfigInternal(runtime);
                break;
            case 9:
                SipRuntime.reconnectWhenUnregistered(runtime);
                break;
            case 10:
                SipRuntime.hangupReconnect(runtime);
                break;
            // An unknown mode still starts a retry instead of failing.
            default:
                SipRuntime.triggerRetry(runtime);
                break;
        }
    }
}
