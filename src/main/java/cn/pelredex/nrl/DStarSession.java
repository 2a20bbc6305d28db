/*
 * Holds one D-STAR link in one of two modes: a raw UDP reflector socket, or, when session is set,
 * a VocoderSession's HBP client. isLinked and canSend check whichever mode is active. Packets are
 * built here and sent either directly under sendLock or through the single-thread executor, which
 * keeps queued sends in submission order. startThreads runs three SessionLoopTask loops that share
 * the pending queues guarded by stateLock. disconnect and stopSession both clear those queues and
 * wake waiters, then report state 3 or 2 to the RadioActions listener.
 */
package cn.pelredex.nrl;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DStarSession {
    /**
     * A socket link counts as linked only while lastPingTime is younger than this; a reply 11 s
     * ago passes, one 12 s ago fails.
     */
    private static final long PING_REPLY_TIMEOUT_MS = 12000;
    /**
     * Nine-byte voice payload that stopSession sends as the final frame when closing is set.
     */
    private static final byte[] VOICE_TERM_NULL = new byte[]{-36, -114, 10, 64, -83, -19, -83, 57, 110};
    public final Context appContext;
    public volatile InetAddress address;
    public volatile boolean closing;
    public volatile boolean connected;
    /**
     * Both queues are guarded by stateLock and cleared with notifyAll on every teardown, so loop
     * threads waiting on the lock wake up.
     */
    public final ArrayDeque<Object> pendingAudio;
    public final ArrayDeque<Object> pendingQueue;
    public Thread rxThread;
    public Thread playThread;
    public Thread pingThread;
    public volatile RadioActions listener;
    public volatile long lastPingTime;
    public volatile int port;
    /**
     * Passed to VoiceSendTask at its current value, then advanced by sendVoice after each
     * non-final frame.
     */
    public volatile int seq;
    public volatile DatagramSocket socket;
    /**
     * Serialises the direct socket sends in sendHeader and sendConnect.
     */
    public final Object sendLock;
    public volatile VocoderSession session;
    public volatile int txCount;
    public final Object stateLock;
    /**
     * One worker thread, so VoiceSendTask and ReflectorSendTask jobs run one at a time in the
     * order they were queued.
     */
    public final ExecutorService executor;

    public volatile String localCall;
    public final DStarVocoder vocoder;
    public volatile String myCall;
    public volatile String yourCall;
    public volatile String module;
    public volatile String remoteCall;
    public volatile int lastFrame;

    public DStarSession(Context context) {
        // Only the application context is kept; a null context leaves appContext null.
        Context appContext = context == null ? null : context.getApplicationContext();
        this.sendLock = new Object();
        this.stateLock = new Object();
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingAudio = new ArrayDeque<>();
        this.pendingQueue = new ArrayDeque<>();
        this.vocoder = new DStarVocoder();
        this.lastPingTime = 0;
        this.port = 30051;
        this.myCall = "";
        this.yourCall = "";
        this.module = "A";
        this.remoteCall = "";
        this.localCall = "";
        // -1 at construction and again after every teardown.
        this.lastFrame = -1;

        this.appContext = appContext;
    }

    /**
     * Builds an 8-character field: the callsign uppercased with everything but A-Z, 0-9 and '/'
     * removed, cut or space-padded to 7, then the first character of gatewayType, or 'A' when it
     * is null or empty. Example: " ab-1c " with "G" becomes "AB1C" plus three spaces plus "G".
     */
    public static String formatCallsign(String callsign, String gatewayType) {
        String call = "";
        if (callsign != null) {
            call = callsign.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/]", "");
        }
        if (call.length() > 7) {
            call = call.substring(0, 7);
        }
        StringBuilder stringBuilder = new StringBuilder(call);
        while (stringBuilder.length() < 7) {
            stringBuilder.append(' ');
        }
        return stringBuilder.append(gatewayType == null || gatewayType.isEmpty() ? 'A' : gatewayType.charAt(0)).toString();
    }

    /**
     * Writes exactly 8 bytes at offset, so the buffer needs offset + 8 bytes: the value
     * uppercased, cut or space-padded to 8. Each char is cast to a byte, so a non-ASCII char keeps
     * only its low 8 bits.
     */
    public static void writeCallsign(byte[] buffer, int offset, String value) {
        if (value == null) {
            value = "";
        }
        value = value.toUpperCase(Locale.US);
        if (value.length() > 8) {
            value = value.substring(0, 8);
        }
        StringBuilder stringBuilder = new StringBuilder(value);
        while (stringBuilder.length() < 8) {
            stringBuilder.append(' ');
        }
        String padded = stringBuilder.toString();
        int index;
        for (index = 0; index < 8; index++) {
            buffer[offset + index] = (byte) padded.charAt(Math.min(index, padded.length() - 1));
        }
    }

    public void disconnect() {
        // Does nothing unless connected; the socket field is nulled before the close, so readers
        // of the field get null rather than a closed socket.
        if (this.connected) {
            this.connected = false;
            this.closing = false;
            DatagramSocket datagramSocket = this.socket;
            this.socket = null;
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Throwable ignored) {
                }
            }
            synchronized (this.stateLock) {
                this.pendingAudio.clear();
                this.pendingQueue.clear();
                this.stateLock.notifyAll();
            }
            this.lastFrame = -1;
            notifyState(3);
        }
    }

    /**
     * In session mode the answer comes from the HBP client alone. In socket mode the socket must
     * be usable and a ping reply seen within PING_REPLY_TIMEOUT_MS, with a lastPingTime of 0
     * meaning no reply yet.
     */
    public boolean isLinked() {
        VocoderSession current = this.session;
        if (current != null) {
            HbpClient client = current.client;
            return client != null && client.running && client.isConnected();
        } else {
            long lastPing = this.lastPingTime;
            return canSend() && lastPing > 0 && System.currentTimeMillis() - lastPing < PING_REPLY_TIMEOUT_MS;
        }
    }

    /**
     * Session mode needs the session marked connected and its client running; socket mode needs
     * connected and a non-null socket.
     */
    public boolean canSend() {
        VocoderSession current = this.session;
        if (current != null) {
            if (!current.connected) {
                return false;
            }

            HbpClient client = current.client;
            return client != null && client.running;
        }
        return this.connected && this.socket != null;
    }

    public void postStatus(String text) {
        RadioActions actions = this.listener;
        if (actions != null) {
            MainActivity.showStatusMessage(actions.activity, text);
        }
    }

    /**
     * Layout: myCall in 7 space-padded bytes (longer values cut), module char, 0, the yourCall
     * bytes, 0, module char, so the length is 11 plus the yourCall length; a 6-character yourCall
     * gives 17 bytes. module must be non-empty.
     */
    public void sendHeader(DatagramSocket datagramSocket) throws IOException {
        byte[] header = new byte[(11 + this.yourCall.length())];
        String call = this.myCall;
        byte[] myCall = new byte[7];
        Arrays.fill(myCall, (byte) 32);
        Charset charset = StandardCharsets.US_ASCII;
        byte[] myCallBytes = call.getBytes(charset);
        System.arraycopy(myCallBytes, 0, myCall, 0, Math.min(7, myCallBytes.length));
        System.arraycopy(myCall, 0, header, 0, 7);
        header[7] = (byte) module.charAt(0);
        header[8] = 0;
        System.arraycopy(yourCall.getBytes(charset), 0, header, 9, yourCall.length());
        int yourCallLength = yourCall.length();
        header[9 + yourCallLength] = 0;
        header[10 + yourCallLength] = (byte) module.charAt(0);
        // Sent on the caller's socket, to the address and port current at send time.
        synchronized (this.sendLock) {
            datagramSocket.send(new DatagramPacket(header, header.length, address, port));
        }
    }

    public void sendConnect(DatagramSocket datagramSocket) throws IOException {
        // 519 bytes: myCall in 8 bytes, the module char at 8 and 9, the value 11 at 10, and the
        // rest left zero.
        byte[] connect = new byte[519];
        writeCallsign(connect, 0, myCall);
        connect[8] = (byte) module.charAt(0);
        connect[9] = (byte) module.charAt(0);
        connect[10] = (byte) 11;
        synchronized (this.sendLock) {
            datagramSocket.send(new DatagramPacket(connect, connect.length, address, port));
        }
    }

    public void sendVoice(boolean last, byte[] frame) {
        // Fields are copied to locals first, so the queued task uses this call's values even if
        // the fields change before it runs.
        DatagramSocket datagramSocket = this.socket;
        InetAddress inetAddress = this.address;
        int remotePort = this.port;
        String remote = this.remoteCall;
        String local = this.localCall;
        String call = this.myCall;
        int count = this.txCount;
        int sequence = this.seq;
        // A frame is queued only with a socket, an address and a non-empty remoteCall, but seq
        // still advances for every non-final frame, so skipped frames use up sequence numbers too.
        if (datagramSocket != null && inetAddress != null && remote != null && !remote.isEmpty()) {
            VoiceSendTask task = new VoiceSendTask(this, local, remote, call, count, sequence, last, frame, datagramSocket, inetAddress, remotePort);
            executor.execute(task);
        }
        if (!last) {
            seq++;
        }
    }

    public void startThreads() {
        // Kinds 0, 1 and 2 pick the rx, ping and play loops; each call creates three new threads.
        rxThread = new Thread(new SessionLoopTask(this, 0), "dstar-rx");
        pingThread = new Thread(new SessionLoopTask(this, 1), "dstar-ping");
        playThread = new Thread(new SessionLoopTask(this, 2), "dstar-play");
        rxThread.start();
        pingThread.start();
        playThread.start();
    }

    public void notifyState(int state) {
        RadioActions actions = this.listener;
        if (actions != null) {
            actions.setState(state);
        }
    }

    public void stopSession() {
        // The vocoder session is stopped first, then the socket path is torn down.
        VocoderSession current = this.session;
        this.session = null;
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable ignored) {
            }
        }
        this.connected = false;
        this.lastPingTime = 0;

        // closing is read and reset together, so at most one terminator is queued per stop.
        boolean wasClosing = this.closing;
        this.closing = false;
        DatagramSocket datagramSocket = this.socket;
        InetAddress inetAddress = this.address;
        int remotePort = this.port;
        this.socket = null;
        if (wasClosing) {
            try {
                byte[] terminator = VOICE_TERM_NULL;
                String remote = this.remoteCall;
                String local = this.localCall;
                String call = this.myCall;
                int count = this.txCount;
                int sequence = this.seq;
                if (datagramSocket != null && inetAddress != null && remote != null && !remote.isEmpty()) {
                    // The terminator goes through the same single-thread executor as the
                    // disconnect packet queued below, so it is sent first.
                    VoiceSendTask task = new VoiceSendTask(this, local, remote, call, count, sequence, true, terminator, datagramSocket, inetAddress, remotePort);
                    executor.execute(task);
                }
            } catch (Throwable ignored) {
            }
        }
        // With an address, the socket goes to ReflectorSendTask kind 0 instead of being closed here.
        // Without one it is closed at once.
        if (datagramSocket != null && inetAddress != null) {
            // 11 bytes: myCall in 8 bytes, then the module char, a space and 0.
            byte[] ping = new byte[11];
            writeCallsign(ping, 0, myCall);
            ping[8] = (byte) module.charAt(0);
            ping[9] = ' ';
            ping[10] = 0;
            executor.execute(new ReflectorSendTask(this, datagramSocket, ping, inetAddress, remotePort, 0));
        } else if (datagramSocket != null) {
            try {
                datagramSocket.close();
            } catch (Throwable ignored) {
            }
        }
        synchronized (this.stateLock) {
            this.pendingAudio.clear();
            this.pendingQueue.clear();
            this.stateLock.notifyAll();
        }
        this.lastFrame = -1;
        try {
            // Reset errors are swallowed so that state 2 is still reported.
            vocoder.reset();
        } catch (Throwable ignored) {
        }

        notifyState(2);
    }
}
