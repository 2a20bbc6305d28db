/*
 * Stand-in for pjsua2's Account (pjsip's SWIG Java binding, not served on Maven Central): registers
 * the account's identity with its registrar over the Endpoint's JAIN-SIP stack (digest answers to
 * 401/407, refresh 5 s before expiry, retry after the retry interval) and receives its calls.
 */
package org.pjsip.pjsua2;

import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.util.ListIterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Account {
    Endpoint ep;
    AuthenticationHelper auth;
    volatile boolean live;
    private AccountConfig config;
    private Address identity;
    private String callId;
    private long cseq;
    /** The CSeq of the last request sent with a digest answer. */
    private long answered;
    private ScheduledFuture<?> timer;

    public void create(AccountConfig config, boolean makeDefault) throws Exception {
        ep = Endpoint.instance();
        this.config = config;
        identity = ep.addresses.createAddress(config.idUri);
        final SipURI registrar = (SipURI) ep.addresses.createURI(config.reg.registrarUri);
        ep.bind(registrar.getHost());
        auth = ((SipStackExt) ep.stack).getAuthenticationHelper(this::credentials, ep.headers);
        callId = ep.provider.getNewCallId().getCallId();
        if (makeDefault || ep.account == null) ep.account = this;
        live = true;
        ep.post(() -> register(config.reg.timeoutSec));
    }

    /** Unregisters (Expires 0); no registration callback follows. */
    public void shutdown() {
        if (!live) return;
        live = false;
        if (timer != null) timer.cancel(false);
        try {
            send(0);
        } catch (Exception e) {
            Log.w("pjsua2", "unregister: " + e);
        }
    }

    public void delete() {
        shutdown();
        if (ep != null && ep.account == this) ep.account = null;
    }

    /** Called with a new call's id; the application binds it with Call(account, id). */
    public void onIncomingCall(OnIncomingCallParam prm) {
        // Overridden by the application.
    }

    public void onRegState(OnRegStateParam prm) {
        // Overridden by the application.
    }

    Address identity() {
        return identity;
    }

    String user() {
        return ((SipURI) identity.getURI()).getUser();
    }

    private UserCredentials credentials(ClientTransaction tx, String realm) {
        for (AuthCredInfo cred : config.sip.creds) {
            if (!"*".equals(cred.realm) && !cred.realm.equals(realm)) continue;
            return new UserCredentials() {
                @Override public String getUserName() { return cred.username; }
                @Override public String getPassword() { return cred.data; }
                @Override public String getSipDomain() { return realm; }
            };
        }
        return null;
    }

    private void register(long expires) {
        if (!live) return;
        try {
            send(expires);
        } catch (Exception e) {
            regState(Response.SERVICE_UNAVAILABLE, String.valueOf(e.getMessage()), 0);
        }
    }

    private void send(long expires) throws Exception {
        final Request request = ep.request(Request.REGISTER, ep.addresses.createURI(config.reg.registrarUri), identity, identity, callId, ++cseq);
        request.addHeader(ep.contact(user()));
        request.addHeader(ep.headers.createExpiresHeader((int) expires));
        final ClientTransaction tx = ep.provider.getNewClientTransaction(request);
        tx.setApplicationData(this);
        tx.sendRequest();
    }

    void response(ResponseEvent event) throws Exception {
        final Response response = event.getResponse();
        final int code = response.getStatusCode();
        if (code < 200) return;
        final ClientTransaction tx = event.getClientTransaction();
        final Request request = tx.getRequest();
        // One digest answer per request: a challenge to the answer itself is a failure (wrong password).
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && seq(request) != answered) {
            final ClientTransaction retry = auth.handleChallenge(response, tx, ep.provider, 5);
            retry.setApplicationData(this);
            cseq = answered = seq(retry.getRequest());
            retry.sendRequest();
            return;
        }
        final ExpiresHeader asked = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        if (!live || asked.getExpires() == 0) return;
        regState(code, response.getReasonPhrase(), code / 100 == 2 ? granted(response, asked.getExpires()) : 0);
    }

    static long seq(Request request) {
        return ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
    }

    /** The expiry the registrar granted our contact, else the Expires header, else what was asked. */
    private long granted(Response response, long asked) {
        final ListIterator<?> contacts = response.getHeaders(ContactHeader.NAME);
        while (contacts.hasNext()) {
            final ContactHeader contact = (ContactHeader) contacts.next();
            final SipURI uri = (SipURI) contact.getAddress().getURI();
            if (uri.getPort() == ep.port && ep.host.equals(uri.getHost()) && contact.getExpires() >= 0) return contact.getExpires();
        }
        final ExpiresHeader expires = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        return expires != null ? expires.getExpires() : asked;
    }

    /** Reports and arms the next REGISTER: a refresh before expiry, or a retry after a failure. */
    void regState(int code, String reason, long expiration) {
        if (!live) return;
        onRegState(new OnRegStateParam(code, reason, expiration));
        final long delay = expiration > 0 ? Math.max(1, expiration - 5) : config.reg.retryIntervalSec;
        if (timer != null) timer.cancel(false);
        if (!ep.library.isShutdown()) timer = ep.library.schedule(() -> register(config.reg.timeoutSec), delay, TimeUnit.SECONDS);
    }
}
