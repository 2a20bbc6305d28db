/*
 * Handles pjsua2 account callbacks for a SipClient. An incoming call either becomes the client's
 * single current call or is rejected with 486, and each registration result is turned into a
 * status message that is logged and forwarded. The current-call slot is read and set only while
 * holding the client's call lock. A rejected call whose answer throws is added to the client's
 * ended-call list, and cleanup is then requested.
 */
package cn.pelredex.nrl;

import android.os.SystemClock;
import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

public final class SipAccount extends Account {
    public final SipClient sipClient;

    public SipAccount(SipClient sipClient) {
        this.sipClient = sipClient;
    }

    @Override
    public final void onIncomingCall(OnIncomingCallParam prm) {
        boolean busy;
        synchronized (SipClient.getCallLock(sipClient)) {
            busy = SipClient.getCurrentCall(sipClient) != null;
        }
        if (busy) {
            rejectCall(new SipCall(sipClient, this, prm.getCallId(), false));
            return;
        }
        SipCall call = new SipCall(sipClient, this, prm.getCallId(), true);
        boolean overlap;
        // The first check released the lock, so another call may have claimed the slot since then.
        // This check and the set happen together under the lock, and that decides the outcome: a
        // call that finds the slot taken is rejected.
        synchronized (SipClient.getCallLock(sipClient)) {
            overlap = SipClient.getCurrentCall(sipClient) != null;
            if (!overlap) {
                SipClient.setCurrentCall(sipClient, call);
            }
        }
        if (overlap) {
            rejectCall(call);
            return;
        }
        String remote = "";
        try {
            remote = call.getInfo().getRemoteUri();
        } catch (Throwable ignored) {
        }
        sipClient.notifyIncoming(remote);
    }

    @Override
    public final void onRegState(OnRegStateParam prm) {
        int code = prm.getCode();
        // A call counts as registered only when the code is 2xx and the expiration is nonzero. For
        // example, code 200 with expiration 0 is reported as a failure.
        boolean registered = code >= 200 && code < 300 && prm.getExpiration() != 0;
        String reason = prm.getReason() == null ? "" : prm.getReason().trim();
        String msg = registered
                ? "SIP 已注册"
                : "SIP 注册失败 code=" + code + (reason.isEmpty() ? "" : " " + reason);
        Log.i("ARCH-SIP", msg + " expiration=" + prm.getExpiration());
        sipClient.notifyState(msg, registered);
    }

    public final void rejectCall(SipCall call) {
        call.active = false;
        try {
            // 486 Busy Here
            CallOpParam p = new CallOpParam(true);
            p.setStatusCode(486);
            call.answer(p);
        } catch (Throwable ignored) {
            // Answer failed: hand the call to the ended-call cleanup.
            SipClient.setLastCallStateCallbackAt(sipClient, SystemClock.elapsedRealtime());
            SipClient.getEndedCalls(sipClient).add(call);
            sipClient.requestEndedCallCleanup();
        }
    }
}
