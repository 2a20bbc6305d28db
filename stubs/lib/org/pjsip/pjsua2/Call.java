/*
 * Stand-in for pjsua2's Call (pjsip's SWIG Java binding, not served on Maven Central): one INVITE
 * session over the Endpoint's JAIN-SIP stack, with pjsua's states (1 CALLING, 2 INCOMING, 3 EARLY,
 * 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED), last status and an SDP audio line; no RTP flows.
 */
package org.pjsip.pjsua2;

import android.util.Log;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    private static final int CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5, DISCONNECTED = 6;

    private final Account account;
    private final Endpoint ep;
    private final int id;
    private int state;
    private String remoteUri = "";
    private int lastCode;
    private String lastReason = "";
    private boolean remoteAudio;
    private boolean deleted;
    private ClientTransaction invite;
    private ServerTransaction offer;
    private Dialog dialog;
    private String localTag;
    private AudioMedia media;
    /** The CSeq of the INVITE sent with a digest answer. */
    private long answered;

    public Call(Account account) {
        this.account = account;
        ep = account.ep;
        id = ep.ids.incrementAndGet();
    }

    /** Binds the incoming call that Account.onIncomingCall announced under this id. */
    public Call(Account account, int callId) {
        this.account = account;
        ep = account.ep;
        id = callId;
        offer = ep.incoming.remove(callId);
        if (offer == null) return;
        offer.setApplicationData(this);
        dialog = offer.getDialog();
        dialog.setApplicationData(this);
        final Request request = offer.getRequest();
        remoteUri = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().toString();
        remoteAudio = Endpoint.hasAudio(request);
        localTag = Long.toHexString(ep.random.nextLong());
        state = INCOMING;
        ep.calls.add(this);
    }

    public synchronized CallInfo getInfo() throws Exception {
        if (deleted) throw new Exception("call " + id + " deleted");
        return new CallInfo(state, remoteUri, lastCode, lastReason, state == CONFIRMED && remoteAudio);
    }

    /**
     * The prm argument is ignored, so no call setting or extra header from it reaches the INVITE,
     * whereas pjsua2 applies them; the offer is always the fixed audio-only SDP of Endpoint.sdp.
     */
    public synchronized void makeCall(String uri, CallOpParam prm) throws Exception {
        if (state != 0) throw new Exception("call " + id + " already made");
        if (ep.calls.size() >= ep.maxCalls) throw new Exception("too many calls");
        final Address to = ep.addresses.createAddress(uri);
        final Request request = ep.request(Request.INVITE, to.getURI(), account.identity(), to, ep.provider.getNewCallId().getCallId(), 1);
        request.addHeader(ep.contact(account.user()));
        request.setContent(ep.sdp(id), ep.headers.createContentTypeHeader("application", "sdp"));
        send(ep.provider.getNewClientTransaction(request));
        remoteUri = uri;
        state = CALLING;
        ep.calls.add(this);
        fireState();
    }

    private void send(ClientTransaction tx) throws Exception {
        invite = tx;
        tx.setApplicationData(this);
        dialog = tx.getDialog();
        if (dialog != null) dialog.setApplicationData(this);
        tx.sendRequest();
    }

    /** Answers an incoming call: 1xx keeps it ringing, 2xx accepts with SDP, 3xx-6xx refuses. */
    public synchronized void answer(CallOpParam prm) throws Exception {
        if (offer == null || (state != INCOMING && state != EARLY)) throw new Exception("call " + id + " has no INVITE to answer");
        final int code = prm.statusCode == 0 ? Response.OK : prm.statusCode;
        final Response response = ep.messages.createResponse(code, offer.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(localTag);
        if (code < 300) response.addHeader(ep.contact(account.user()));
        if (code / 100 == 2) response.setContent(ep.sdp(id), ep.headers.createContentTypeHeader("application", "sdp"));
        offer.sendResponse(response);
        if (code >= 300) {
            end(code, response.getReasonPhrase());
        } else {
            state = code < 200 ? EARLY : CONNECTING;
            fireState();
        }
    }

    /** Ends the call as pjsua does with status 0: 603 to a ringing INVITE, CANCEL while calling, BYE once answered. */
    public synchronized void hangup(CallOpParam prm) throws Exception {
        if (state == 0 || state == DISCONNECTED) throw new Exception("call " + id + " is not active");
        if (offer != null && (state == INCOMING || state == EARLY)) {
            prm.setStatusCode(prm.statusCode >= 300 ? prm.statusCode : Response.DECLINE);
            answer(prm);
        } else if (state == CALLING || state == EARLY) {
            try {
                ep.provider.getNewClientTransaction(invite.createCancel()).sendRequest();
            } catch (Exception e) {
                end(Response.REQUEST_TERMINATED, "Request Terminated");
            }
        } else {
            bye();
            end(Response.OK, "Normal call clearing");
        }
    }

    private void bye() throws Exception {
        final Request bye = dialog.createRequest(Request.BYE);
        dialog.sendRequest(ep.provider.getNewClientTransaction(bye));
    }

    /** Hangs up quietly when the library is destroyed. */
    synchronized void terminate() {
        try {
            if (state != 0 && state != DISCONNECTED) hangup(new CallOpParam(true));
        } catch (Exception e) {
            Log.w("pjsua2", "terminate: " + e);
        }
    }

    public synchronized AudioMedia getAudioMedia(int medIdx) throws Exception {
        // Only index 0 is accepted, so -1, which pjsua2 takes as the first audio media of the
        // call, throws in this stub; a call that is not CONFIRMED, or whose peer sent no active
        // audio line, has no media either.
        if (medIdx != 0 || state != CONFIRMED || !remoteAudio) throw new Exception("no active audio media " + medIdx);
        if (media == null) media = new AudioMedia(id);
        return media;
    }

    public synchronized void delete() {
        terminate();
        deleted = true;
        ep.calls.remove(this);
        if (media != null) ep.audDevManager().device.sinks.remove(media);
    }

    public void onCallState(OnCallStateParam prm) {
        // Overridden by the application.
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
        // Overridden by the application.
    }

    synchronized void response(ResponseEvent event) throws Exception {
        final Response response = event.getResponse();
        final int code = response.getStatusCode();
        final ClientTransaction tx = event.getClientTransaction();
        if (!Request.INVITE.equals(tx.getRequest().getMethod()) || tx != invite) return;
        if (code < 200) {
            if (code > 100 && state == CALLING) {
                state = EARLY;
                fireState();
            }
            return;
        }
        final Request request = tx.getRequest();
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && state != DISCONNECTED
                && Account.seq(request) != answered) {
            final ClientTransaction retry = account.auth.handleChallenge(response, tx, ep.provider, 5);
            answered = Account.seq(retry.getRequest());
            send(retry);
            return;
        }
        if (code >= 300) {
            end(code, response.getReasonPhrase());
            return;
        }
        if (event.getDialog() != null) dialog = event.getDialog();
        dialog.setApplicationData(this);
        dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
        if (state == DISCONNECTED) {
            // Answered while the CANCEL was on its way.
            bye();
            return;
        }
        remoteAudio = Endpoint.hasAudio(response);
        state = CONFIRMED;
        fireState();
        ep.post(() -> onCallMediaState(new OnCallMediaStateParam()));
    }

    synchronized void acked() {
        if (state != CONNECTING) return;
        state = CONFIRMED;
        fireState();
        ep.post(() -> onCallMediaState(new OnCallMediaStateParam()));
    }

    /** The peer cancelled a ringing INVITE: 487 to it, then DISCONNECTED. */
    synchronized void cancelled() throws Exception {
        if (offer == null || (state != INCOMING && state != EARLY)) return;
        offer.sendResponse(ep.messages.createResponse(Response.REQUEST_TERMINATED, offer.getRequest()));
        end(Response.REQUEST_TERMINATED, "Request Terminated");
    }

    synchronized void end(int code, String reason) {
        if (state == DISCONNECTED) return;
        state = DISCONNECTED;
        lastCode = code;
        lastReason = reason;
        ep.calls.remove(this);
        fireState();
    }

    private void fireState() {
        ep.post(() -> onCallState(new OnCallStateParam()));
    }
}
