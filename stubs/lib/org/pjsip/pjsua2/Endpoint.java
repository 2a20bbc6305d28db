/*
 * Stand-in for pjsua2's Endpoint (pjsip's SWIG Java binding, not served on Maven Central): the one
 * library instance. Signalling runs on a JAIN-SIP (javax.sip, NIST) stack over one UDP listening
 * point; SIP events and the application's callbacks run on one library thread. Media is plain: the
 * SDP offer/answer is exchanged, no RTP flows.
 */
package org.pjsip.pjsua2;

import android.util.Log;

import gov.nist.javax.sip.ServerTransactionExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Endpoint implements SipListener {
    private static final AtomicInteger STACKS = new AtomicInteger();
    private static Endpoint instance;

    final ScheduledExecutorService library = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "pjsua2-lib");
        thread.setDaemon(true);
        return thread;
    });
    final Map<Integer, ServerTransaction> incoming = new ConcurrentHashMap<>();
    final Set<Call> calls = ConcurrentHashMap.newKeySet();
    final AtomicInteger ids = new AtomicInteger();
    final SecureRandom random = new SecureRandom();
    private final AudDevManager devices = new AudDevManager();
    SipStack stack;
    SipProvider provider;
    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;
    volatile Account account;
    String host;
    int port;
    long maxCalls;
    private volatile boolean started;

    /** The started library, as a Call or Account needs it. */
    static Endpoint instance() throws Exception {
        final Endpoint endpoint = instance;
        if (endpoint == null || !endpoint.started) throw new Exception("pjsua2 library not started");
        return endpoint;
    }

    public void libCreate() throws Exception {
        synchronized (Endpoint.class) {
            if (instance != null) throw new Exception("Endpoint already exists");
            instance = this;
        }
    }

    /**
     * Only the log levels, message logging and maxCalls are read from the config; the rest of
     * pjsua2's EpConfig, such as its media settings, has no counterpart here.
     */
    public void libInit(EpConfig config) throws Exception {
        final Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pjsua2-" + STACKS.incrementAndGet());
        final long level = Math.max(config.log.level, config.log.consoleLevel);
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", level >= 5 ? "DEBUG" : level >= 3 ? "INFO" : "ERROR");
        properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", String.valueOf(config.log.msgLogging != 0));
        // The NIST classes are made here, not through SipFactory's class-name lookup, so they come
        // from this class's loader (Robolectric's sandbox loads gov.nist apart from javax.sip).
        stack = new SipStackImpl(properties);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        maxCalls = config.ua.maxCalls;
    }

    /** Only UDP; the socket is bound by the first account, on the address that routes to its registrar. */
    public int transportCreate(int type, TransportConfig config) throws Exception {
        // No socket is opened here, so a port already in use fails only when the first account
        // binds, whereas pjsua2 opens the UDP socket in transportCreate; the returned transport id
        // is always 0.
        if (type != pjsip_transport_type_e.PJSIP_TRANSPORT_UDP) throw new Exception("unsupported transport " + type);
        port = (int) config.port;
        return 0;
    }

    public void libStart() throws Exception {
        if (stack == null) throw new Exception("libInit was not called");
        started = true;
    }

    /**
     * No thread is registered: this only checks that this endpoint is the created instance,
     * whereas pjsua2 registers the calling thread with pjlib.
     */
    public void libRegisterThread(String name) throws Exception {
        if (instance != this) throw new Exception("Endpoint not created: " + name);
    }

    public AudDevManager audDevManager() {
        return devices;
    }

    /** Hangs up the calls, unregisters the account and stops the stack. */
    public void libDestroy() throws Exception {
        started = false;
        for (Call call : calls) call.terminate();
        final Account current = account;
        if (current != null) current.shutdown();
        library.shutdownNow();
        if (stack != null) stack.stop();
        stack = null;
    }

    public void delete() {
        try {
            if (stack != null) libDestroy();
        } catch (Exception e) {
            Log.w("pjsua2", "destroy: " + e);
        }
        synchronized (Endpoint.class) {
            if (instance == this) instance = null;
        }
    }

    synchronized void bind(String towards) throws Exception {
        if (provider != null) return;
        final InetAddress local;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(towards), 5060);
            local = probe.getLocalAddress();
        }
        if (port == 0) {
            try (DatagramSocket free = new DatagramSocket(0, local)) {
                port = free.getLocalPort();
            }
        }
        final ListeningPoint point = stack.createListeningPoint(local.getHostAddress(), port, ListeningPoint.UDP);
        provider = stack.createSipProvider(point);
        provider.addSipListener(this);
        host = point.getIPAddress();
    }

    Request request(String method, URI target, Address from, Address to, String callId, long cseq) throws Exception {
        return messages.createRequest(target, method, headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(from, Long.toHexString(random.nextLong())), headers.createToHeader(to, null),
                Collections.singletonList(headers.createViaHeader(host, port, ListeningPoint.UDP, null)),
                headers.createMaxForwardsHeader(70));
    }

    ContactHeader contact(String user) throws Exception {
        final SipURI uri = addresses.createSipURI(user, host);
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    /**
     * The offered audio port is derived, 4000 + 2 × call id (call 3 offers 4006), and nothing is
     * bound on it, whereas pjsua2 offers the RTP port it has opened for the call.
     */
    String sdp(int callId) {
        final String ip = (host.contains(":") ? "IP6 " : "IP4 ") + host;
        return "v=0\r\no=- " + callId + " 1 IN " + ip + "\r\ns=pjsua2\r\nc=IN " + ip + "\r\nt=0 0\r\nm=audio "
                + (4000 + 2 * callId) + " RTP/AVP 0 8\r\na=sendrecv\r\n";
    }

    static boolean hasAudio(Message message) {
        final Object content = message.getContent();
        final String body = content instanceof byte[] ? new String((byte[]) content, StandardCharsets.UTF_8) : String.valueOf(content);
        return body.contains("m=audio ") && !body.contains("m=audio 0 ");
    }

    /** Runs a SIP event or callback on the library thread; nothing runs after libDestroy. */
    void post(Runnable task) {
        try {
            library.execute(task);
        } catch (RejectedExecutionException ignored) {
            // The library is destroyed.
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        post(() -> {
            try {
                onRequest(event);
            } catch (Exception e) {
                Log.w("pjsua2", event.getRequest().getMethod() + ": " + e);
            }
        });
    }

    private void onRequest(RequestEvent event) throws Exception {
        final Request request = event.getRequest();
        final String method = request.getMethod();
        final Call call = event.getDialog() == null ? null : (Call) event.getDialog().getApplicationData();
        if (Request.ACK.equals(method)) {
            if (call != null) call.acked();
            return;
        }
        final ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction() : provider.getNewServerTransaction(request);
        if (Request.INVITE.equals(method) && call == null) {
            offer(st, request);
        } else if (Request.BYE.equals(method) && call != null) {
            st.sendResponse(messages.createResponse(Response.OK, request));
            call.end(Response.OK, "Normal call clearing");
        } else if (Request.CANCEL.equals(method)) {
            st.sendResponse(messages.createResponse(Response.OK, request));
            final ServerTransaction invite = ((ServerTransactionExt) st).getCanceledInviteTransaction();
            if (invite != null && invite.getApplicationData() instanceof Call) ((Call) invite.getApplicationData()).cancelled();
        } else {
            // OPTIONS is answered; a re-INVITE is not supported; a BYE outside a call has no dialog.
            final int code = Request.OPTIONS.equals(method) ? Response.OK : Request.INVITE.equals(method) ? Response.NOT_ACCEPTABLE_HERE
                    : Request.BYE.equals(method) ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.METHOD_NOT_ALLOWED;
            st.sendResponse(messages.createResponse(code, request));
        }
    }

    /** A new INVITE: 480 without an account, 486 over maxCalls, else 100 and the account's onIncomingCall. */
    private void offer(ServerTransaction st, Request request) throws Exception {
        final Account current = account;
        final int refusal = current == null || !current.live ? Response.TEMPORARILY_UNAVAILABLE
                : calls.size() >= maxCalls ? Response.BUSY_HERE : 0;
        if (refusal != 0) {
            st.sendResponse(messages.createResponse(refusal, request));
            return;
        }
        st.sendResponse(messages.createResponse(Response.TRYING, request));
        final int id = ids.incrementAndGet();
        incoming.put(id, st);
        current.onIncomingCall(new OnIncomingCallParam(id));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        post(() -> {
            final ClientTransaction tx = event.getClientTransaction();
            final Object owner = tx == null ? null : tx.getApplicationData();
            try {
                if (owner instanceof Account) ((Account) owner).response(event);
                else if (owner instanceof Call) ((Call) owner).response(event);
            } catch (Exception e) {
                Log.w("pjsua2", "response: " + e);
            }
        });
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        post(() -> {
            final ClientTransaction tx = event.getClientTransaction();
            final Object owner = tx == null ? null : tx.getApplicationData();
            if (owner instanceof Account) ((Account) owner).regState(Response.REQUEST_TIMEOUT, "Request Timeout", 0);
            else if (owner instanceof Call) ((Call) owner).end(Response.REQUEST_TIMEOUT, "Request Timeout");
        });
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        Log.w("pjsua2", "transport error to " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
        // Transactions end on their own; calls and accounts follow their responses and timeouts.
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
        // A call's end is taken from BYE, CANCEL or a final response.
    }
}
