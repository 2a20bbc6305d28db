/* Stand-in for pjsua2's CallInfo (pjsip's SWIG Java binding, not served on Maven Central): a snapshot of a call's state, peer, last status and media. */
package org.pjsip.pjsua2;

public class CallInfo {
    final int state, lastStatusCode;
    final String remoteUri, lastReason;
    final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(int state, String remoteUri, int lastStatusCode, String lastReason, boolean audio) {
        this.state = state;
        this.remoteUri = remoteUri;
        this.lastStatusCode = lastStatusCode;
        this.lastReason = lastReason;
        media.add(new CallMediaInfo(audio ? 1 : 0));
    }

    public int getState() { return state; }
    public String getRemoteUri() { return remoteUri; }
    public int getLastStatusCode() { return lastStatusCode; }
    public String getLastReason() { return lastReason; }
    public CallMediaInfoVector getMedia() { return media; }
}
