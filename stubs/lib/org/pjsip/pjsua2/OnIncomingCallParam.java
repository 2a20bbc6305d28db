/* Stand-in for pjsua2's OnIncomingCallParam (pjsip's SWIG Java binding, not served on Maven Central): the id of a new incoming call, bound by Call(Account, int). */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    final int callId;

    OnIncomingCallParam(int callId) { this.callId = callId; }

    public int getCallId() { return callId; }
}
