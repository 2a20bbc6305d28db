package cn.pelredex.nrl;

/**
 * Runnable that forwards a text argument to one of the SipRuntime handlers, chosen by
 * {@code kind}.
 */
public final class SipTask implements Runnable {
    public final int kind;
    public final SipRuntime runtime;
    public final String text;

    public SipTask(SipRuntime runtime, String text, int kind) {
        this.kind = kind;
        this.runtime = runtime;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 dials, kind 1 reports an error, and any other value handles an invite; text is
        // passed on unchanged.
        switch (kind) {
            case 0 -> SipRuntime.dial(runtime, text);
            case 1 -> SipRuntime.reportError(runtime, text);
            default -> SipRuntime.handleInvite(runtime, text);
        }
    }
}
