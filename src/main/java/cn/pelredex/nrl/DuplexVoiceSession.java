/*
 * Runs a voice-room client over a WebSocket, with UDP as an optional audio path. connect opens the
 * socket and joins a room, and server JSON messages then drive the push-to-talk floor state, the
 * duplex call state and the UDP transport. Outgoing Opus frames go over UDP when that client is
 * ready at the start of a transmission; otherwise they go over the socket behind a 5-byte header.
 * Incoming binary socket frames pass through enqueueAudio into a small queue that is ordered by
 * timestamp and shared under queueLock with the play-out worker thread that onOpen starts.
 * decodeFrame turns a frame into PCM, and deliverPcm posts that PCM to the activity.
 * connectGeneration lets stale connection callbacks be recognised, and generation lets stale
 * queued frames be recognised; disconnect and leave both tear down the socket, the UDP client, the
 * worker and the decoder.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DuplexVoiceSession {

    public final Context context;
    public final int sampleRate;
    public final int frameSize;
    public static final String VOICE_URL = "wss://voice-relay.example:50113/voice";
    public final OkHttpClient httpClient;
    public volatile WebSocket webSocket;
    public volatile UdpVoiceClient udpVoice;
    /**
     * connected is set when the socket opens and registered when the server answers "joined", and
     * isReady needs both. floorGranted, pttHeld and txActive track the half-duplex floor, while
     * duplexActive and ringing track a duplex call. audioStarted and udpSending fix the transport
     * once per transmission.
     */
    public volatile boolean connected, registered, joinPending, floorGranted, pttHeld, txActive, audioStarted, ringing, duplexActive, udpSending;
    /**
     * generation is bumped on every queue reset and stamped into each queued frame. sourceId is
     * this client's DMR id, and the "joined" reply can replace it. lastSourceId is the talker of
     * the queued frames, with Integer.MIN_VALUE meaning none.
     */
    public volatile int generation, sourceId, lastSourceId;
    /**
     * Holds the talker the decoder is bound to, or Integer.MIN_VALUE when it is unbound; it is
     * read and written only in the methods synchronized on this.
     */
    public int decoderSourceId;
    public volatile FmoOpus decoder;
    /**
     * Raw map from an Integer DMR id to a callsign, filled from member lists; deliverPcm uses it
     * for frames that carry no name.
     */
    public final ConcurrentHashMap nameByDmrId = new ConcurrentHashMap();
    public volatile RadioActions listener;
    public volatile boolean workerRunning;
    public volatile long lastTxEndMillis;
    /**
     * Both handlers run on the main looper. pttTimeoutTask is posted on mainHandler and
     * heartbeatTask on heartbeatHandler, so each removeCallbacks call must use the matching
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * The two timer tasks differ only in their second argument: setPtt posts the first 220 ms
     * after a press, and onOpen posts the second 30 s after the socket opens.
     */
    public final VoiceRoomTimerTask pttTimeoutTask = new VoiceRoomTimerTask(this, 0);
    public final VoiceRoomTimerTask heartbeatTask = new VoiceRoomTimerTask(this, 1);
    /**
     * Guards rttAverage, rttDeviation, lastRttSampleMillis, lastFrameMillis and arrivalJitter.
     */
    public final Object rttLock;
    public volatile long pttDownMillis;
    public volatile int pttSequence;
    public long lastFrameMillis;
    /**
     * Subtracted from the arrival time of a "pong" to get the round-trip sample.
     */
    public volatile long heartbeatMillis;
    /**
     * Raw deque of AudioFrame, guarded by queueLock; every enqueue trims it to at most 4 entries.
     */
    public final ArrayDeque frameQueue;
    public final Object queueLock;
    public volatile Thread workerThread;
    /**
     * Guards the hand-off of workerThread and workerRunning between onOpen and stopWorker.
     */
    public final Object threadLock;
    public volatile String callsign, userId;
    public volatile int peerDmrId;
    public volatile String peerCallsign;
    /**
     * Set to wall-clock time when the socket opens and on each server text message, so it holds
     * the last sign of life from the server.
     */
    public volatile long txStartMillis;
    public volatile String roomName;
    /**
     * updateRtt smooths rttAverage and rttDeviation, and enqueueAudio smooths arrivalJitter.
     */
    public double rttAverage, rttDeviation, jitterEstimate, arrivalJitter;
    public long lastRttSampleMillis;
    public volatile long lastEnqueueNanos;
    public volatile int jitterMode;
    public volatile int jitterTarget;
    /**
     * Each connect increments this value, and its callbacks compare their captured copy against
     * it.
     */
    public volatile int connectGeneration;

    public DuplexVoiceSession(Context context) {
        // Keeps the application context rather than the caller's, so the session does not hold an
        // activity alive.
        this.context = context.getApplicationContext();
        sampleRate = 24000;
        // At 24000 Hz, 480 samples make a 20 ms frame. sendAudio counts packets in the same
        // 480-sample unit, and the jitter estimate expects 20 ms between frames.
        frameSize = 480;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(DnsFallbackResolver.INSTANCE);

        SSLSocketFactory sslFactory = null;
        // initCustomTls fills the static sslContext and trustManager read below. If either stays
        // null, requireNonNull throws and construction fails.
        TlsConfigurator.initCustomTls(this.context.getApplicationContext());
        SSLContext sslContext = TlsConfigurator.sslContext;
        if (sslContext != null) {
            sslFactory = sslContext.getSocketFactory();
        }

        TlsConfigurator.initCustomTls(this.context.getApplicationContext());
        javax.net.ssl.X509TrustManager trustManager = TlsConfigurator.trustManager;

        java.util.Objects.requireNonNull(sslFactory, "sslSocketFactory");
        java.util.Objects.requireNonNull(trustManager, "trustManager");
        builder.sslSocketFactory(sslFactory, trustManager);

        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        // A read timeout of 0 means no timeout for the long-lived socket. The 20 s ping interval
        // lets OkHttp detect a dead link and report it through onFailure.
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.pingInterval(20L, unit);
        httpClient = builder.build();
    	rttLock = new Object();
    	queueLock = new Object();
    	threadLock = new Object();
    	frameQueue = new ArrayDeque();
    	callsign = "";
    	userId = "";
    	peerCallsign = "";
    	roomName = "hrb48k";
    	// Integer.MIN_VALUE is the sentinel for no current talker and no decoder binding.
    	lastSourceId = Integer.MIN_VALUE;
    	decoderSourceId = Integer.MIN_VALUE;
	}

    /**
     * Opens the room at VOICE_URL as callsign/sourceId. A new connectGeneration ends the threads of any
     * earlier connection; once the socket opens the client joins roomName with the account
     * password and starts the play-out worker and the heartbeat.
     */
    public final void connect(final String password) {
        // Tears down any previous socket, UDP client and worker first. A socket cancelled here
        // later fails the socket == webSocket check, so its callbacks do nothing.
        disconnect();
        // Each listener captures its own generation, and onOpen ignores an outdated one.
        final int gen = ++connectGeneration;
        notifyState(0, "connecting");
        webSocket = httpClient.newWebSocket(new Request.Builder().url(VOICE_URL).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // Ignores an open event from a replaced socket or from an earlier connect call.
                if (socket != webSocket || gen != connectGeneration) return;
                connected = true;
                joinPending = true;
                // Setting lastTxEndMillis to 0 disables the 180 ms drop window in enqueueAudio for
                // the new connection.
                txStartMillis = System.currentTimeMillis();
                lastTxEndMillis = 0L;
                try {
                    JSONObject o = new JSONObject();
                    o.put("type", "join");
                    o.put("room", roomName);
                    o.put("callsign", callsign);
                    o.put("dmrId", sourceId);
                    o.put("password", password);
                    // sendText sends only while connected is true, which is why connected is set
                    // before the join is built.
                    sendText(o.toString());
                } catch (JSONException e1) {
                    logNet("join failed: " + e1);
                }
                // The thread is published under threadLock so that stopWorker can find it,
                // interrupt it and join it.
                synchronized (threadLock) {
                    workerRunning = true;
                    workerThread = new Thread(new RunnableTask(0, DuplexVoiceSession.this), "duplex-play");
                    workerThread.start();
                }
                new Thread(new UiTask(gen, 6, DuplexVoiceSession.this), "duplex-heartbeat").start();
                // disconnect and leave cancel this delayed task through heartbeatHandler.
                heartbeatHandler.postDelayed(heartbeatTask, 30000L);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                // Text frames from a replaced socket are ignored.
                if (socket == webSocket) onServerMessage(text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                // [kind][talker id, int32 BE][Opus frame], the same layout the client sends
                byte[] d = bytes.toByteArray();
                // A frame must be longer than 5 bytes to carry any Opus data. Bytes 1 to 4 are
                // read big-endian, so [2,0,0,0x30,0x39,…] gives talker 12345. The kind byte is not
                // used, and timestamp 0 appends frames in arrival order.
                if (socket == webSocket && d.length > 5) enqueueAudio(DuplexVoiceSession.this, ByteBuffer.wrap(d, 1, 4).getInt(), null, Arrays.copyOfRange(d, 5, d.length), 0, false, 0);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with the normal code 1000, then handles it as a
                // failure so that state and UI are updated. An empty reason becomes "closed
                // <code>".
                socket.close(1000, null);
                onSocketFailure(socket, new IllegalStateException(reason.isEmpty() ? "closed " + code : reason));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                // After open, onSocketFailure itself checks that this is the current socket.
                if (connected) {
                    onSocketFailure(socket, t);
                } else if (socket == webSocket) {
                    // Failed before the socket opened, so onSocketFailure would not report it.
                    disconnect();
                    notifyState(3, "connection failed: " + t.getMessage());
                }
            }
        });
    }

    /** Server JSON: joined, members, floor, duplex, udp, pong or error. Each one proves the link alive. */
    public final void onServerMessage(String text) {
        // Every text message, even one that fails to parse, refreshes the last-contact time.
        txStartMillis = System.currentTimeMillis();
        try {
            JSONObject o = new JSONObject(text);
            switch (o.optString("type")) {
                case "joined":
                    registered = true;
                    // optInt and optString keep the current values when the server omits these
                    // keys.
                    sourceId = o.optInt("dmrId", sourceId);
                    userId = o.optString("userId", userId);
                    onMembers(o.optJSONArray("members"));
                    notifyState(1, "connected");
                    break;
                case "members":
                    onMembers(o.optJSONArray("members"));
                    break;
                case "floor":
                    handleFloorState(this, o);
                    break;
                case "duplex":
                    handleCallState(this, o);
                    break;
                case "udp":
                    // Passes the current connection generation so that the UDP owner can be
                    // matched to this connection.
                    startUdpVoice(this, o, connectGeneration);
                    break;
                case "pong":
                    // updateRtt discards samples of 0 or less and samples over 5000 ms.
                    updateRtt(this, System.currentTimeMillis() - heartbeatMillis);
                    break;
                case "error":
                    // e.g. "account/password" or "room unavailable", which stop the auto retry
                    disconnect();
                    notifyState(3, o.optString("message", "error"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e1) {
            logNet("bad server message: " + e1.getMessage());
        }
    }

    /** Members are {"dmrId","callsign"}; the ids go to the screen, names to nameByDmrId. */
    public final void onMembers(JSONArray members) {
        ArrayList<Integer> ids = new ArrayList<>();
        // A null array still posts an empty id list. Entries that are not objects are skipped, and
        // a missing dmrId becomes 0.
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null) continue;
            ids.add(m.optInt("dmrId"));
            nameByDmrId.put(m.optInt("dmrId"), m.optString("callsign", ""));
        }
        RadioActions actions = listener;
        // The id list is built on the calling thread and then handed to the UI thread.
        if (actions != null) MainActivity.runOnUi(actions.activity, () -> MainActivity.setMembers(actions.activity, ids));
    }

    /** Rings a room member for a duplex call; the server answers with duplex "ringing". */
    public final void sendDuplexCall(int peer) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "duplex");
            o.put("state", "call");
            o.put("peer", peer);
            sendText(o.toString());
        } catch (Throwable e1) {
            logNet("duplex call failed: " + e1);
        }
    }

    public final boolean isReady() {
        return connected && registered && webSocket != null;
    }

    public final void setPtt(boolean active) {
        if (active) {
            // Clearing audioStarted makes the next sendAudio pick the transport again for this
            // press.
            audioStarted = false;
            // PTT is refused during a duplex call; a notice is posted and no floor request is
            // sent.
            if (duplexActive) {
                listener.postMessage(2, peerCallsign, "双工通话中不能按 PTT");
                return;
            }
            pttHeld = true;
            pttDownMillis = System.currentTimeMillis();
            pttSequence = 0;
            if (floorGranted) {
                listener.postMessage(1, callsign, "已获得发射权");
            }
            // Requests the floor. If no floor reply cancels pttTimeoutTask first, it runs 220 ms
            // later.
            sendPttState(true);
            mainHandler.removeCallbacks(pttTimeoutTask);
            mainHandler.postDelayed(pttTimeoutTask, 220);
            return;
        }
        // A release is sent only if a press, a grant or a press time is still outstanding, so a
        // repeated release sends nothing.
        boolean pending = pttHeld || floorGranted || pttDownMillis > 0L;
        pttHeld = false;
        pttDownMillis = 0L;
        mainHandler.removeCallbacks(pttTimeoutTask);
        if (pending) {
            floorGranted = false;
            sendPttState(false);
        }
    }

    public final void sendAudio(byte[] data) {
        if (!connected || data == null) return;
        // The transport is chosen on the first frame after a press and kept for the whole
        // transmission: UDP if its client is running and ready, otherwise the WebSocket.
        if (!audioStarted) {
            UdpVoiceClient udpVoiceClient = udpVoice;
            boolean canUdp = udpVoiceClient != null
                    && udpVoiceClient.running.get()
                    && udpVoiceClient.ready;
            udpSending = canUdp;
            if (udpSending) {
                // enabled marks that the next UDP packet is the first of a burst.
                udpVoiceClient.enabled = true;
                udpVoiceClient.reserved = 0;
                udpVoiceClient.pendingTime = 0L;
            }
            audioStarted = true;
        }
        if (udpSending) {
            UdpVoiceClient udp = udpVoice;
            if (udp != null && udp.running.get() && udp.ready && data.length != 0) {
                long now = SystemClock.elapsedRealtime();
                boolean flush = true;
                // The first packet, or one sent after a gap of more than 500 ms, restarts reserved
                // and sends flush 1; packets within 500 ms keep counting with flush 0. Example:
                // frames 20 ms apart give reserved 480, 960, 1440, and after a 600 ms pause it
                // returns to 480.
                if (udp.enabled) {
                    udp.enabled = false;
                    udp.reserved = 0;
                } else if (now - udp.pendingTime <= 500L) {
                    flush = false;
                } else {
                    udp.reserved = 0;
                }
                udp.pendingTime = now;
                udp.reserved += 480;
                udp.sendPacket(1, udp.reserved, udp.channel, data, flush ? 1 : 0, true);
            }
            // When UDP was chosen, a frame that cannot go over UDP is not sent over the WebSocket
            // either.
            return;
        }
        WebSocket socket = this.webSocket;
        if (socket == null) return;
        // 5-byte header: frame type (2 in a duplex call, 1 otherwise) and the big-endian source id
        byte[] packet = new byte[data.length + 5];
        packet[0] = (byte) (duplexActive ? 2 : 1);
        // Example: sourceId 12345 (0x3039) gives header bytes 00 00 30 39.
        packet[1] = (byte) (sourceId >> 24);
        packet[2] = (byte) (sourceId >> 16);
        packet[3] = (byte) (sourceId >> 8);
        packet[4] = (byte) sourceId;
        System.arraycopy(data, 0, packet, 5, data.length);
        try {
            byte[] copy = Arrays.copyOf(packet, packet.length);
            boolean ok = socket.send(ByteString.of(copy));
            // send returns false when OkHttp will not queue the message, for example while
            // closing. This is treated as a link failure and ends the session.
            if (!ok) {
                onSocketFailure(socket, new IllegalStateException("websocket audio queue rejected"));
            }
        } catch (Throwable e1) {
            onSocketFailure(socket, e1);
        }
    }
    public final void leave(boolean notify) {
        // Unlike disconnect, this sends a "leave" and closes with code 1000 instead of cancelling.
        // It releases the decoder directly and skips resetTxState.
        heartbeatHandler.removeCallbacks(heartbeatTask);
        mainHandler.removeCallbacks(pttTimeoutTask);
        connected = false;
        registered = false;
        joinPending = false;
        resetCallState();
        WebSocket socket = webSocket;
        // webSocket is cleared before closing so that this socket's callbacks fail the socket ==
        // webSocket check.
        webSocket = null;
        if (socket != null) {
            try {
                JSONObject o = new JSONObject();
                // connected is already false here, so the socket is used directly; sendText would
                // drop the message.
                o.put("type", "leave");
                o.put("room", roomName);
                socket.send(o.toString());
            } catch (Throwable ignored) {
            }
            try { socket.close(1000, "bye"); } catch (Throwable ignored) {}
        }
        UdpVoiceClient udp = udpVoice;
        udpVoice = null;
        if (udp != null) try { udp.stop(); } catch (Throwable ignored) {}
        stopWorker();
        FmoOpus currentDecoder = decoder;
        decoder = null;
        if (currentDecoder != null) try { currentDecoder.release(); } catch (Throwable ignored) {}
        // A status report is posted only when the caller asks for one.
        if (notify) notifyState(0, "not connected");
    }
    /**
     * Cancels the socket immediately without a close handshake and posts no status. resetTxState
     * at the end also releases the decoder.
     */
    public final void disconnect() {
        heartbeatHandler.removeCallbacks(heartbeatTask);
        mainHandler.removeCallbacks(pttTimeoutTask);
        connected = false;
        registered = false;
        joinPending = false;
        resetCallState();
        WebSocket socket = webSocket;
        webSocket = null;
        if (socket != null) {
            try {
                socket.cancel();
            } catch (Throwable ignored) {
            }
        }
        UdpVoiceClient udp = udpVoice;
        udpVoice = null;
        if (udp != null) try { udp.stop(); } catch (Throwable ignored) {}
        stopWorker();
        resetTxState();
    }
    public final void logNet(String line) {
        // Android Log receives an empty string for null, while the activity log receives the raw
        // value.
        Log.i("ARCH-NET", line == null ? "" : line);
        RadioActions actions = listener;
        if (actions != null) MainActivity.appendNetLog(actions.activity, line);
    }
    public static void startUdpVoice(DuplexVoiceSession session, JSONObject transport, int gen) {
        // Any previous UDP client is stopped and detached before a new one is built.
        UdpVoiceClient old = session.udpVoice;
        session.udpVoice = null;
        if (old != null) try { old.stop(); } catch (Throwable ignored) {}
        // The UDP host is the host of VOICE_URL; a missing host leaves udpVoice null, so audio
        // stays on the WebSocket.
        String host = Uri.parse(VOICE_URL).getHost();
        if (host == null || host.isEmpty()) return;
        try {
            UdpVoiceClient udp = new UdpVoiceClient(host, transport, session.sampleRate, session.frameSize, session.sourceId, new UdpOwner(gen, session));
            session.udpVoice = udp;
            udp.start();
            session.logNet("UDP voice starting");
        } catch (Throwable e1) {
            session.udpVoice = null;
            session.logNet("UDP unavailable, WebSocket fallback: " + e1.getMessage());
        }
    }
    public static void handleCallState(DuplexVoiceSession session, JSONObject data) {
        String state = data.optString("state", "");
        JSONObject peer = data.optJSONObject("peer");
        // A missing peer object gives id 0 and an empty name.
        int dmrId = peer == null ? 0 : peer.optInt("dmrId", 0);
        String name = peer == null ? "" : peer.optString("callsign", "");
        if ("active".equals(state)) {
            // An active call clears queued audio, the decoder and the floor state; setPtt then
            // refuses presses while duplexActive is set.
            session.resetTxState();
            session.txActive = true;
            session.duplexActive = true;
            session.ringing = false;
            session.floorGranted = false;
            session.pttHeld = false;
            session.peerDmrId = dmrId;
            session.peerCallsign = name;
            session.listener.postAction(1, dmrId, name, "已接通");
        } else if ("ring".equals(state)) {
            session.listener.postAction(2, dmrId, name, "双工呼叫");
        } else if ("ringing".equals(state)) {
            session.ringing = true;
            session.listener.postAction(3, dmrId, name, "正在呼叫");
        } else if ("declined".equals(state) || "ended".equals(state)) {
            String reason = data.optString("reason", "");
            session.resetTxState();
            session.resetCallState();
            session.listener.postAction(0, dmrId, name, reason);
        }
    }
    public static void handleFloorState(DuplexVoiceSession session, JSONObject data) {
        String state = data.optString("state", "");
        JSONObject holder = data.optJSONObject("holder");
        String name = holder == null ? "" : holder.optString("callsign", "");
        int holderDmrId = holder == null ? 0 : holder.optInt("dmrId", 0);
        if ("granted".equals(state)) {
            // Every floor reply cancels the pending PTT timeout.
            session.mainHandler.removeCallbacks(session.pttTimeoutTask);
            // Clears any received audio so that playback does not overlap our own transmission.
            session.resetTxState();
            session.floorGranted = true;
            if (session.pttHeld) {
                session.listener.postMessage(1, name, "已获得发射权");
            } else {
                // PTT was released before the grant arrived: give the floor back
                session.sendPttState(false);
                session.floorGranted = false;
            }
        } else if ("denied".equals(state)) {
            session.mainHandler.removeCallbacks(session.pttTimeoutTask);
            session.floorGranted = false;
            session.pttHeld = false;
            session.audioStarted = false;
            session.pttDownMillis = 0L;
            session.listener.postMessage(2, name, "对方正在发射，请稍后");
        } else if ("active".equals(state)) {
            session.mainHandler.removeCallbacks(session.pttTimeoutTask);
            if (holderDmrId == session.sourceId) {
                if (session.pttHeld) {
                    session.resetTxState();
                    session.floorGranted = true;
                    session.listener.postMessage(1, session.callsign, "已获得发射权");
                }
            } else {
                session.pttHeld = false;
                session.floorGranted = false;
                // The queue is reset only at the start of a remote transmission, so frames already
                // queued for an ongoing one are kept.
                if (!session.txActive) {
                    session.resetTxState();
                    session.lastTxEndMillis = 0L;
                    session.txActive = true;
                }
                if (session.listener != null) session.listener.postMessage(3, name, "对方正在发射");
            }
        } else if ("released".equals(state)) {
            // The release counts as ours when we are the holder, or when the holder is 0 while our
            // grant or press time is still outstanding. Example: holder 0 with pttDownMillis > 0
            // counts as ours.
            boolean own = holderDmrId == session.sourceId || (holderDmrId == 0 && (session.floorGranted || session.pttDownMillis > 0L));
            session.mainHandler.removeCallbacks(session.pttTimeoutTask);
            session.pttHeld = false;
            session.pttDownMillis = 0L;
            session.floorGranted = false;
            long now = System.currentTimeMillis();
            if (own) {
                session.resetTxState();
                session.lastTxEndMillis = 0L;
            } else {
                // A remote release starts the 180 ms window in which enqueueAudio drops trailing
                // frames; an own release clears that window.
                session.txActive = false;
                session.lastTxEndMillis = now;
            }
            if (own) {
                if (session.listener != null) session.listener.postMessage(0, session.callsign, "本机发射已释放");
            } else if (holderDmrId != session.sourceId && session.listener != null) {
                session.listener.postMessage(0, name, "频道空闲");
            }
        }
    }
    public static void enqueueAudio(DuplexVoiceSession session, int source, String name, byte[] data, int timestamp, boolean forceReset, int lostFrames) {
        // Empty frames, and frames arriving while disconnected, are dropped.
        if (data.length == 0 || !session.connected) return;
        long now = System.currentTimeMillis();
        // frames arriving within 180 ms after a remote release are dropped
        if (!forceReset && !session.txActive && session.lastTxEndMillis > 0L && now - session.lastTxEndMillis < 180) return;
        boolean newTx = false;
        synchronized (session.queueLock) {
            // The first frame, a new talker or a forced reset clears the queue and bumps
            // generation; the decoder is released after the lock is dropped.
            if (forceReset || session.lastSourceId == Integer.MIN_VALUE || session.lastSourceId != source) {
                newTx = true;
                session.frameQueue.clear();
                session.generation++;
                session.lastSourceId = source;
            }
            AudioFrame frame = new AudioFrame(source, name, data, timestamp, forceReset, lostFrames, session.generation);
            // A frame with timestamp 0 is appended. Any other frame goes before the first queued
            // frame with a larger non-zero timestamp. Example: queued 960, 1920, 2880 plus a new
            // 1440 gives 960, 1440, 1920, 2880. An equal timestamp goes after the existing frame.
            if (timestamp != 0) {
                // keep the queue ordered by timestamp
                int i = 0;
                for (AudioFrame queued : (ArrayDeque<AudioFrame>) session.frameQueue) {
                    if (queued.timestamp != 0 && Integer.compare(timestamp, queued.timestamp) < 0) {
                        break;
                    }
                    i++;
                }
                if (i < session.frameQueue.size()) {
                    AudioFrame[] frames = (AudioFrame[]) session.frameQueue.toArray(new AudioFrame[0]);
                    session.frameQueue.clear();
                    for (int j = 0; j < i; j++) session.frameQueue.addLast(frames[j]);
                    session.frameQueue.addLast(frame);
                    for (int j = i; j < frames.length; j++) session.frameQueue.addLast(frames[j]);
                } else {
                    session.frameQueue.addLast(frame);
                }
            } else {
                session.frameQueue.addLast(frame);
            }
            while (session.frameQueue.size() > 4) session.frameQueue.removeFirst();
            session.lastEnqueueNanos = System.nanoTime();
            // Wakes any thread waiting on queueLock for new frames.
            session.queueLock.notifyAll();
        }
        // releaseDecoder takes the instance monitor, so it is called outside queueLock.
        if (newTx) session.releaseDecoder();
        session.txActive = true;
        long arrival = System.currentTimeMillis();
        synchronized (session.rttLock) {
            if (session.lastFrameMillis > 0L) {
                long gap = arrival - session.lastFrameMillis;
                // Gaps under 35 ms or over 1 s are ignored. Otherwise |gap − 20| is blended
                // 0.8/0.2 into the estimate. Example: a 60 ms gap gives 40, and an estimate of 10
                // becomes 10×0.8 + 40×0.2 = 16.
                if (gap >= 35 && gap <= 1000) {
                    double jitter = Math.abs(gap - 20);
                    session.arrivalJitter = session.arrivalJitter == 0.0 ? jitter : session.arrivalJitter * 0.8 + jitter * 0.2;
                }
            }
            session.lastFrameMillis = arrival;
        }
    }
    /**
     * frame.frames is the count of lost frames before this one. PLC fills at most 3 of the
     * earlier ones, then FEC rebuilds the last one from this packet. Example: frames=5 gives 3
     * concealed frames + 1 rebuilt, then the current frame.
     */
    public final synchronized void decodeFrame(AudioFrame frame) {
        // decodeFrame is synchronized on this, the same monitor as getDecoder and releaseDecoder,
        // so the decoder cannot be released in the middle of a decode.
        FmoOpus opus = getDecoder(frame.source);
        if (opus == null) return;
        if (frame.frames > 0) {
            // Example: frames=1 gives no concealed frames, only the FEC rebuild.
            int lost = frame.frames - 1;
            for (int i = 0; i < lost && i < 3; i++) {
                short[] plc = opus.decodePlc(frameSize);
                // If concealment returns null, the remaining concealed frames are skipped and the
                // FEC rebuild is still tried.
                if (plc == null) break;
                deliverPcm(frame.source, frame.callsign, plc);
            }
            short[] fec = opus.decodeFec(frameSize, frame.data);
            if (fec != null) deliverPcm(frame.source, frame.callsign, fec);
        }
        short[] pcm = opus.decode(frameSize, frame.data);
        if (pcm != null) {
            txActive = true;
            deliverPcm(frame.source, frame.callsign, pcm);
        }
    }
    public final synchronized FmoOpus getDecoder(int source) {
        // A decoder is created lazily and bound to the first talker it decodes.
        if (decoder == null) {
            decoder = new FmoOpus(sampleRate);
            decoderSourceId = source;
        } else if (decoderSourceId == Integer.MIN_VALUE) {
            decoderSourceId = source;
        } else if (decoderSourceId != source) {
            try { decoder.release(); } catch (Throwable ignored) {}
            decoder = new FmoOpus(sampleRate);
            decoderSourceId = source;
            Log.i("ARCH-AUDIO", "decoder rebuilt for source=" + source);
        }
        return decoder;
    }
    public final synchronized void releaseDecoder() {
        // Clears the binding first, so the next getDecoder starts fresh.
        decoderSourceId = Integer.MIN_VALUE;
        FmoOpus current = decoder;
        decoder = null;
        if (current != null) try { current.release(); } catch (Throwable ignored) {}
    }
    public final void deliverPcm(int source, String name, short[] pcm) {
        if (pcm.length == 0) {
            return;
        }
        RadioActions actions = listener;
        if (actions != null) {
            if (name == null) {
                // Frames without a name use the member list, falling back to the id's digits, for
                // example "12345".
                name = (String) nameByDmrId.get(source);
                if (name == null) name = String.valueOf(source);
            }
            MainActivity activity = actions.activity;
            // Tags the PCM with the activity's current session id, as notifyState does.
            int playbackGeneration = MainActivity.getSessionId(activity);
            MainActivity.postToUi(activity, new MainActivityPayloadTask(actions, playbackGeneration, source, name, pcm, 2));
        }
    }
    public static void updateRtt(DuplexVoiceSession session, long sample) {
        // Samples of 0 or less and samples over 5 s are discarded.
        if (sample <= 0L || sample > 5000L) return;
        synchronized (session.rttLock) {
            long now = System.currentTimeMillis();
            if (session.lastRttSampleMillis > 0L) {
                // Deviation is measured against the average before it is updated, and only from
                // the second sample on. Example: average 100 and sample 140 give deviation 40 and
                // a new average of 0.75×100 + 0.25×140 = 110.
                double base = session.rttAverage > 0.0 ? session.rttAverage : sample;
                double deviation = Math.abs(sample - base);
                session.rttDeviation = session.rttDeviation == 0.0 ? deviation : session.rttDeviation * 0.75 + deviation * 0.25;
            }
            session.rttAverage = session.rttAverage == 0.0 ? sample : session.rttAverage * 0.75 + sample * 0.25;
            session.lastRttSampleMillis = now;
        }
    }
    public final void sendDuplexAnswer(boolean accept) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "duplex");
            o.put("state", accept ? "accept" : "decline");
            sendText(o.toString());
        } catch (Throwable e1) {
            logNet("duplex answer failed: " + e1);
        }
    }
    public final void sendDuplexEnd() {
        // ringing means our own call has not been answered yet, so ending it is reported as
        // "cancelled".
        boolean outgoing = ringing;
        // Peer details are read before resetCallState clears them.
        int peer = peerDmrId;
        String name = peerCallsign;
        String reason = outgoing ? "cancelled" : "ended";
        try {
            JSONObject o = new JSONObject();
            o.put("type", "duplex");
            o.put("state", "end");
            o.put("reason", reason);
            sendText(o.toString());
        } catch (Throwable e1) {
            logNet("duplex end failed: " + e1);
        }
        resetCallState();
        // The UI is told immediately, without waiting for the server's reply.
        listener.postAction(0, peer, name, reason);
    }
    /**
     * Lock order is this, then queueLock. enqueueAudio releases queueLock before it takes this, so
     * the two are never nested the other way.
     */
    public final synchronized void resetTxState() {
        txActive = false;
        synchronized (queueLock) {
            frameQueue.clear();
            generation++;
            lastSourceId = Integer.MIN_VALUE;
            queueLock.notifyAll();
        }
        releaseDecoder();
    }
    /**
     * Clears only call and floor flags; queued audio and the decoder are left as they are.
     */
    public final void resetCallState() {
        duplexActive = false;
        ringing = false;
        peerDmrId = 0;
        peerCallsign = "";
        floorGranted = false;
        pttHeld = false;
    }
    /**
     * The report carries the activity's voice-room session id, so a later connect drops it.
     */
    public final void notifyState(int status, String message) {
        Log.i("ARCH-NET", "state=" + status + " " + (message == null ? "" : message));
        RadioActions actions = listener;
        if (actions != null) {
            int generation = MainActivity.getSessionId(actions.activity);
            // Status codes used in this class are 0 for connecting or idle, 1 for connected and 3
            // for failure.
            MainActivity.postToUi(actions.activity, new StatusRunnable(generation, status, actions, message));
        }
    }
    public final void sendText(String text) {
        WebSocket socket = webSocket;
        // Messages are dropped silently while disconnected or without a socket.
        if (connected && socket != null) {
            try {
                socket.send(text);
            } catch (Throwable e1) {
                onSocketFailure(socket, e1);
            }
        }
    }
    public final void onSocketFailure(WebSocket socket, Throwable error) {
        // Only the first failure of the current socket acts; after disconnect, connected is false
        // and later failures are ignored.
        if (!connected || socket == null || socket != webSocket) return;
        // Call details are captured because disconnect clears them.
        boolean active = duplexActive || ringing;
        int peer = peerDmrId;
        String name = peerCallsign;
        disconnect();
        if (active && listener != null) listener.postAction(0, peer, name, "disconnected");
        notifyState(3, "connection failed: " + (error.getMessage() == null ? "socket write failed" : error.getMessage()));
    }
    public final void stopWorker() {
        Thread worker;
        // The thread is taken and the running flag cleared under threadLock, so a new worker from
        // a later onOpen is not affected.
        synchronized (threadLock) {
            workerRunning = false;
            worker = workerThread;
            workerThread = null;
        }
        // Bumping generation and notifying wakes a worker blocked on queueLock.
        synchronized (queueLock) {
            frameQueue.clear();
            generation++;
            queueLock.notifyAll();
        }
        // A worker calling this on itself is not joined. Otherwise the wait is capped at 300 ms,
        // and an interrupt of the caller is restored.
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
            try { worker.join(300L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
    public final void flushQueue() {
        // Same steps as resetTxState, but without first taking the instance monitor.
        txActive = false;
        synchronized (queueLock) {
            frameQueue.clear();
            generation++;
            lastSourceId = Integer.MIN_VALUE;
            queueLock.notifyAll();
        }
        releaseDecoder();
    }
    public final void sendPttState(boolean active) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "ptt");
            // "state" is always "active"; the boolean carries press or release.
            o.put("state", "active");
            o.put("active", active);
            sendText(o.toString());
        } catch (Throwable e1) {
            logNet("json send failed: " + e1);
        }
    }
    public final void sendPresence() {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "presence");
            sendText(o.toString());
        } catch (Throwable ignored) {
        }
    }
}
