/*
 * Each loop holds the socket it started with and keeps going only while s.socket is still that
 * object, so replacing or clearing the session's socket winds all three down without extra flags.
 * Receive and play share stateLock: receive appends a PCM frame and its caller to two queues under
 * the lock and notifies, and play removes them as a pair, so the queues stay aligned. An exception
 * ends the session only if the failing socket is still current; errors from a socket already
 * swapped out pass silently.
 */
package cn.pelredex.nrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The three DCS session threads, each bound to the socket open when it started and ending when the
 * session drops it: kind 0 receives (ACK/NAK, keepalives, "0001" voice decoded into pendingAudio
 * with its caller in pendingQueue), 1 links and keeps the link alive, 2 plays the queued audio.
 */
public final class SessionLoopTask implements Runnable {
    public final DStarSession session;
    public final int kind;

    public SessionLoopTask(DStarSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        DStarSession s = session;
        DatagramSocket sock = s.socket;
        // A session torn down before this thread ran leaves nothing to do.
        if (sock == null) return;
        try {
            if (kind == 0) receive(s, sock);
            else if (kind == 1) keepAlive(s, sock);
            else play(s, sock);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread's owner; no status is posted for an
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            if (s.socket == sock) {
                s.postStatus("D-STAR 网络错误: " + e.getMessage());
                s.disconnect();
            }
        }
    }

    private static void receive(DStarSession s, DatagramSocket sock) throws Exception {
        // The one-second timeout bounds each blocking receive, so a swapped socket is noticed
        // within about a second even with no traffic.
        sock.setSoTimeout(1000);
        byte[] buf = new byte[1024];
        while (s.socket == sock) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (SocketTimeoutException idle) {
                continue;
            }
            // Only the reflector's own datagrams are taken; any other sender is skipped.
            if (!p.getAddress().equals(s.address) || p.getPort() != s.port) continue;
            int n = p.getLength();
            // Any datagram from the reflector counts as a sign of life, not only keepalive
            // replies.
            s.lastPingTime = System.currentTimeMillis();
            if (n == 14) {
                // A 14-byte reply carries its three-letter verdict at bytes 10 to 12; a repeated
                // ACK while already connected changes nothing.
                String reply = new String(buf, 10, 3, StandardCharsets.US_ASCII);
                if ("ACK".equals(reply) && !s.connected) {
                    s.connected = true;
                    s.notifyState(1);
                    s.postStatus("D-STAR 已连接 " + s.yourCall + " " + s.module);
                } else if ("NAK".equals(reply)) {
                    s.postStatus("D-STAR 反射器拒绝连接");
                    drop(s, sock);
                    return;
                }
            } else if (n >= 100 && buf[0] == '0' && buf[1] == '0' && buf[2] == '0' && buf[3] == '1') {
                // The buffer is reused by the next receive, so the nine voice bytes 46 to 54 are
                // copied out and decoded, and the caller is read from bytes 31 to 37, before the
                // loop continues.
                short[] pcm = s.vocoder.decode(java.util.Arrays.copyOfRange(buf, 46, 55));
                String caller = new String(buf, 31, 7, StandardCharsets.US_ASCII).trim();
                synchronized (s.stateLock) {
                    s.pendingAudio.add(pcm);
                    s.pendingQueue.add(caller);
                    s.stateLock.notifyAll();
                }
                // Bit 0x40 of byte 45 marks the last frame and gives -1; otherwise the low five
                // bits are the frame counter, e.g. 0x13 gives 19 and 0x53 gives -1.
                s.lastFrame = (buf[45] & 0x40) != 0 ? -1 : buf[45] & 0x1F;
            }
        }
    }

    private static void keepAlive(DStarSession s, DatagramSocket sock) throws Exception {
        // Because lastConnect starts at 0, the first pass sends a connect at once. After that one
        // goes out every 2 s, polled every 200 ms, until an ACK sets connected or 10 s pass.
        long start = System.currentTimeMillis(), lastConnect = 0;
        while (s.socket == sock) {
            long now = System.currentTimeMillis();
            if (!s.connected) {
                if (now - start > 10000) {
                    s.postStatus("D-STAR 连接超时");
                    drop(s, sock);
                    return;
                }
                if (now - lastConnect >= 2000) {
                    s.sendConnect(sock);
                    lastConnect = now;
                }
                Thread.sleep(200);
            } else {
                if (!s.isLinked()) {
                    s.postStatus("D-STAR 反射器无响应");
                    s.disconnect();
                    return;
                }
                // Once linked, a header goes out every 3 s for as long as isLinked holds.
                s.sendHeader(sock);
                Thread.sleep(3000);
            }
        }
    }

    private static void play(DStarSession s, DatagramSocket sock) throws InterruptedException {
        while (true) {
            Object pcm, caller;
            synchronized (s.stateLock) {
                while (s.pendingAudio.isEmpty()) {
                    if (s.socket != sock) return;
                    // The 500 ms wait lets play notice a swapped socket even without a notify; it
                    // only checks while the queue is empty, so frames already queued are played
                    // before it returns.
                    s.stateLock.wait(500);
                }
                pcm = s.pendingAudio.poll();
                caller = s.pendingQueue.poll();
            }
            // Playback runs outside the lock so receive is not held up while audio plays; with no
            // listener the frame is discarded.
            RadioActions actions = s.listener;
            if (actions != null) actions.playAudio((String) caller, (short[]) pcm);
        }
    }

    /** A link that never came up (or was refused): close it and report the failure. */
    private static void drop(DStarSession s, DatagramSocket sock) {
        if (s.connected) {
            s.disconnect();
            return;
        }
        // Clearing socket before closing makes every loop see the change. Closing ends a blocked
        // receive, whose exception is then ignored because the socket is no longer current, and
        // notifyAll wakes play so it can return.
        s.socket = null;
        sock.close();
        synchronized (s.stateLock) {
            s.stateLock.notifyAll();
        }
        s.notifyState(3);
    }
}
