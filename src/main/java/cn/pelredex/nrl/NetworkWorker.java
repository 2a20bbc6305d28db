/*
 * Runs one of three loops for an HbpClient, chosen by mode. Mode 0 sends queued datagrams, mode 1
 * receives and dispatches them, and any other mode is a watchdog that ticks once a second to
 * handle login, retries, pings, call ends and the connection timeout. All three loops share the
 * client's fields, chiefly running, socket, address, state and the timestamps, and each loop ends
 * once running is false. On timeout the watchdog stops the other two loops: it clears running,
 * closes the socket and interrupts txThread and rxThread.
 */
package cn.pelredex.nrl;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class NetworkWorker implements Runnable {

    public final int mode;

    public final HbpClient target;

    public NetworkWorker(HbpClient target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        HbpClient target;
        switch (mode) {
            case 0: {
                // Sender loop: drains the send queue to the socket
                target = this.target;
                while (target.running) {
                    byte[] data;
                    try {
                        // take blocks until data is queued. An interrupt, such as the one the
                        // watchdog's timeout sends to txThread, ends the sender.
                        data = target.sendQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        DatagramSocket s = target.socket;
                        // While the socket is null or closed, the datagram is dropped and the loop
                        // keeps draining the queue.
                        if (s != null && !s.isClosed()) {
                            if (target.address == null) {
                                // The host name is resolved on the first send and cached in
                                // target.address. While address is null, the receiver's filter
                                // skips every datagram.
                                target.address = InetAddress.getByName(target.host);
                            }
                            target.socket.send(new DatagramPacket(data, data.length, target.address, target.port));
                        }
                        continue;
                    } catch (Exception e) {
                        // Any send error ends this loop. The disconnect is reported only while
                        // running is still true, so errors caused by shutdown stay silent.
                        if (target.running) {
                            String m = e.getMessage();
                            target.disconnect("\u53d1\u9001\u5931\u8d25: " + e.getClass().getSimpleName() + (m == null ? "" : (": " + m)));
                        }
                    }
                    break;
                }
                return;
            }

            case 1: {
                // Receiver loop
                target = this.target;
                // One buffer is reused for every receive. A datagram longer than 2048 bytes is cut
                // down to the buffer size.
                byte[] buf = new byte[2048];
                while (target.running) {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    try {
                        // A receive error only restarts the loop. Closing the socket makes receive
                        // throw, and because running is cleared before the close, the loop then
                        // exits instead of spinning.
                        target.socket.receive(pkt);
                    } catch (Exception ignored) {
                        continue;
                    }
                    // Only the master's own datagrams are taken; any other sender is skipped.
                    if (!pkt.getAddress().equals(target.address) || pkt.getPort() != target.port) continue;
                    // Any datagram from it counts as a sign of life and is timestamped before it
                    // is parsed.
                    target.lastPongTime = System.currentTimeMillis();
                    // The copy is needed because buf is overwritten by the next receive.
                    // handlePacket gets its own array of exactly the received length.
                    byte[] data = new byte[pkt.getLength()];
                    System.arraycopy(pkt.getData(), 0, data, 0, data.length);
                    try {
                        target.handlePacket(data);
                    } catch (Exception e) {
                        target.logMessage("\u63a5\u6536\u5904\u7406\u5f02\u5e38: " + e.getClass().getSimpleName() +
                                (e.getMessage() == null ? "" : (": " + e.getMessage())));
                    }
                }
                return;
            }
            default: {
                // Login retry, keepalive, call-end detection and connection timeout watchdog
                target = this.target;
                long lastLoginTime = System.currentTimeMillis();
                // The first login is sent at once. lastLoginTime starts the 3 s resend timer from
                // that moment.
                target.enqueue(HbpClient.concat(HbpClient.TAG_LOGIN, HbpClient.intToBytes(target.peerId)));
                while (true) {
                    if (!target.running) break;
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.currentTimeMillis();

                    // After 12 s in CONNECTING with no progress, the client is removed from the
                    // registry and marked FAILED. running is cleared before the socket is closed
                    // and both threads are interrupted, so the sender's take and the receiver's
                    // loop both end.
                    if (target.state == HbpClient.STATE_CONNECTING && now - target.lastConnectTime > 12000L) {
                        target.removeFromRegistry();
                        target.setState(HbpClient.STATE_FAILED, "\u8fde\u63a5\u8d85\u65f6");
                        target.probing = false;
                        target.running = false;
                        try {
                            DatagramSocket s = target.socket;
                            if (s != null) s.close();
                        } catch (Exception ignored) {
                        }
                        Thread txThread = target.txThread;
                        if (txThread != null) txThread.interrupt();
                        Thread rxThread = target.rxThread;
                        if (rxThread != null) rxThread.interrupt();
                        break;
                    }
                    // The login is resent only while loginSent is false and more than 3000 ms have
                    // passed. With 1 s ticks, that is at about the third or fourth tick after the
                    // last send.
                    if (target.state == HbpClient.STATE_CONNECTING && !target.loginSent && now - lastLoginTime > 3000L) {
                        target.enqueue(HbpClient.concat(HbpClient.TAG_LOGIN, HbpClient.intToBytes(target.peerId)));
                        target.logMessage("\u91cd\u53d1\u767b\u5f55\u8bf7\u6c42");
                        lastLoginTime = now;
                    }

                    long streamStart = target.streamStart;
                    if (streamStart > 0L) {
                        long lastActivity = target.lastActivity;
                        // A stream counts as over once 700 ms pass without activity. The duration
                        // is in whole seconds, truncated: 2.9 s gives 2. Both fields are cleared
                        // before the callback, so onCallEnd fires once per stream.
                        if (lastActivity > 0L && now - lastActivity > 700L) {
                            int dur = (int) ((now - streamStart) / 1000L);
                            int src = target.lastSrcId;
                            int dst = target.lastDstId;
                            target.streamStart = 0L;
                            target.lastActivity = 0L;
                            ProtocolListener listener = target.listener;
                            if (listener != null) {
                                listener.onCallEnd(src, dst, dur);
                            }
                        }
                    }

                    // Sets lastAckTime to now, so a ping goes out about every 5 s for as long as
                    // nothing else advances that field.
                    if (target.state == HbpClient.STATE_CONNECTED && now - target.lastAckTime > 5000L) {
                        target.lastAckTime = now;
                        target.enqueue(HbpClient.concat(HbpClient.TAG_PING, HbpClient.intToBytes(target.peerId)));
                    }

                    // lastSendTime serves here only as the 15 s timer for this statistics log. A
                    // slot value of 2 is labeled TS2, and any other value TS1.
                    if (target.state == HbpClient.STATE_CONNECTED && now - target.lastSendTime >= 15000L) {
                        target.lastSendTime = now;
                        Log.i("ARCH-DMR", "HBP\u63a5\u6536\u7edf\u8ba1: DMRD=" + target.packetCount
                                + " \u7ec4\u8fc7\u6ee4=" + target.ignoredCount
                                + " \u6700\u540e\u76ee\u6807=" + target.lastRemoteId
                                + " \u5f53\u524d=" + (target.slot == 2 ? "TS2=" : "TS1=") + target.talkGroup + ";");
                    }
                }
                return;
            }
        }
    }
}
