/*
 * Callbacks through which SipRuntime reports registration, call state, incoming calls and errors.
 */
package cn.pelredex.nrl;

public interface SipListener {
    public abstract void onCallState(String state, String remote);
    public abstract void onError(String message);
    public abstract void onIncoming(String remote);
    public abstract void onSipState(String lineText, boolean ok);
}
