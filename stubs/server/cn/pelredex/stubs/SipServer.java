/*
 * Stand-in for the SIP registrar and the far-end phone of the app's SIP account (the sipServer
 * setting): a JAIN-SIP endpoint on 127.0.0.1 over UDP. REGISTER is challenged (407 digest) against the
 * users it holds, 403 for a wrong password, 404 for an unknown user; bindings are kept until they
 * expire. The server's own phone numbers ring (180) and answer (200 + SDP) an INVITE, one call at a
 * time (486 while busy); other known users are not relayed (480), unknown numbers get 404. call()
 * rings a registered user from a phone number, cancel() and hangup() end that call. Every request
 * and final answer is written to the log as "METHOD user code".
 */
package cn.pelredex.stubs;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import java.net.DatagramSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public final class SipServer implements SipListener {
    private static final String HOST = "127.0.0.1";
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=stub\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0 8\r\n";

    public final int port;
    /** What the server saw and answered, in order: "REGISTER 1001 200", "INVITE 2000 180", "BYE 1001 200", ... */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> phones = ConcurrentHashMap.newKeySet();
    private final Map<String, Address> bindings = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final DigestServerAuthenticationHelper digest = new DigestServerAuthenticationHelper();
    /** The phone's one line: the dialog of its call, or its ringing INVITE to a user. */
    private volatile Dialog line;
    private volatile ClientTransaction ringing;

    private SipServer() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        final SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        final Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "stub-sip-" + port);
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, ListeningPoint.UDP));
        provider.addSipListener(this);
    }

    public static SipServer start() throws Exception {
        return new SipServer();
    }

    public void stop() {
        stack.stop();
    }

    public void addUser(String number, String password) {
        users.put(number, password);
    }

    public void addPhone(String number) {
        phones.add(number);
    }

    public boolean isRegistered(String number) {
        return bindings.containsKey(number) && expiries.get(number) > System.currentTimeMillis();
    }

    /** Rings the registered user `to` from the phone number `from`. */
    public void call(String from, String to) throws Exception {
        if (!isRegistered(to)) throw new IllegalStateException(to + " is not registered");
        final Request invite = messages.createRequest(bindings.get(to).getURI(), Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE), headers.createFromHeader(address(from), "stub" + port),
                headers.createToHeader(address(to), null),
                Collections.singletonList(headers.createViaHeader(HOST, port, ListeningPoint.UDP, null)), headers.createMaxForwardsHeader(70));
        invite.addHeader(headers.createContactHeader(address(from)));
        invite.setContent(SDP, headers.createContentTypeHeader("application", "sdp"));
        ringing = provider.getNewClientTransaction(invite);
        line = ringing.getDialog();
        ringing.sendRequest();
    }

    public void cancel() throws Exception {
        provider.getNewClientTransaction(ringing.createCancel()).sendRequest();
    }

    public void hangup() throws Exception {
        final Dialog dialog = line;
        line = null;
        dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    private Address address(String number) throws Exception {
        final SipURI uri = addresses.createSipURI(number, HOST);
        uri.setPort(port);
        return addresses.createAddress(uri);
    }

    @Override
    public void processRequest(RequestEvent event) {
        final Request request = event.getRequest();
        final String method = request.getMethod();
        try {
            if (Request.ACK.equals(method)) {
                log.add("ACK");
                return;
            }
            final ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction() : provider.getNewServerTransaction(request);
            final String user = Request.REGISTER.equals(method)
                    ? ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser()
                    : ((SipURI) request.getRequestURI()).getUser();
            final Response response;
            if (Request.REGISTER.equals(method)) {
                response = register(user, request);
            } else if (Request.INVITE.equals(method)) {
                response = invite(user, request, st);
            } else {
                if (Request.BYE.equals(method)) line = null;
                response = messages.createResponse(Response.OK, request);
            }
            log.add(method + " " + user + " " + response.getStatusCode());
            st.sendResponse(response);
        } catch (Exception e) {
            log.add(method + " failed: " + e);
        }
    }

    private Response register(String user, Request request) throws Exception {
        final String password = users.get(user);
        if (password == null) return messages.createResponse(Response.NOT_FOUND, request);
        if (request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            final Response challenge = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            digest.generateChallenge(headers, challenge, "pelredex");
            return challenge;
        }
        if (!digest.doAuthenticatePlainTextPassword(request, password)) return messages.createResponse(Response.FORBIDDEN, request);
        final ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        final ExpiresHeader asked = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        final int expires = contact.getExpires() >= 0 ? contact.getExpires() : asked != null ? asked.getExpires() : 3600;
        final Response ok = messages.createResponse(Response.OK, request);
        if (expires == 0) {
            bindings.remove(user);
        } else {
            bindings.put(user, contact.getAddress());
            expiries.put(user, System.currentTimeMillis() + expires * 1000L);
            ok.addHeader(contact);
            ok.addHeader(headers.createExpiresHeader(expires));
        }
        return ok;
    }

    private Response invite(String user, Request request, ServerTransaction st) throws Exception {
        if (!phones.contains(user)) return messages.createResponse(users.containsKey(user) ? Response.TEMPORARILY_UNAVAILABLE : Response.NOT_FOUND, request);
        if (line != null) return messages.createResponse(Response.BUSY_HERE, request);
        line = st.getDialog();
        final Response ring = messages.createResponse(Response.RINGING, request);
        ((ToHeader) ring.getHeader(ToHeader.NAME)).setTag("stub" + port);
        st.sendResponse(ring);
        log.add("INVITE " + user + " 180");
        final Response ok = messages.createResponse(Response.OK, request);
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("stub" + port);
        ok.addHeader(headers.createContactHeader(address(user)));
        ok.setContent(SDP, headers.createContentTypeHeader("application", "sdp"));
        return ok;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        final Response response = event.getResponse();
        final String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        if (response.getStatusCode() < 200) return;
        log.add("CALL " + method + " " + response.getStatusCode());
        try {
            if (Request.INVITE.equals(method) && response.getStatusCode() < 300) {
                event.getDialog().sendAck(event.getDialog().createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            } else if (Request.INVITE.equals(method)) {
                line = null;
            }
        } catch (Exception e) {
            log.add("ACK failed: " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        log.add("TIMEOUT");
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        log.add("IO " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
        // Transactions need no clean-up here.
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
        // The line is freed by BYE or a failed INVITE.
    }
}
