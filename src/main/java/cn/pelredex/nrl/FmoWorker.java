/*
 * Runs one of three loops for an FmoClient, chosen by mode. All three share the client's running
 * flag: login sets it, the reader and heartbeat loop while it stays true, and any failure while
 * running ends in disconnect.
 */
package cn.pelredex.nrl;

import java.io.EOFException;
import java.net.SocketTimeoutException;

/** FmoClient's threads: mode 0 logs in ("fmo-connect"), 1 reads MQTT packets, 2 sends the heartbeat. */
public final class FmoWorker implements Runnable {
    public final FmoClient client;
    public final int mode;

    public FmoWorker(FmoClient client, int mode) {
        this.client = client;
        this.mode = mode;
    }

    @Override
    public void run() {
        FmoClient c = client;
        switch (mode) {
            case 0:
                // running is set first: sendPresence() inside login() returns early without it.
                c.running = true;
                try {
                    c.login();
                } catch (Throwable t) {
                    // Cleared before close so that the reader and heartbeat threads, which test
                    // running, exit quietly instead of reporting errors from the closed socket.
                    c.running = false;
                    c.close();
                    c.log("FMO 登录失败: " + t);
                    c.notifyState(0, "FMO 登录失败: " + t.getMessage());
                }
                return;
            case 1:
                while (c.running) {
                    try {
                        MqttPacket p = c.readMqttPacket();
                        // A null packet means end of stream. Turning it into an exception sends it
                        // down the same disconnect path as any other read error.
                        if (p == null) throw new EOFException("MQTT 连接已关闭");
                        // Only MQTT PUBLISH packets (type 3) reach handlePacket; others, such as
                        // PINGRESP, are dropped.
                        if (p.type == 3) c.handlePacket(p.body);
                    } catch (SocketTimeoutException idle) {
                        // The 1 s read timeout only rechecks running.
                    } catch (Throwable t) {
                        // If running is already false, the error comes from a deliberate close, so
                        // it is neither logged nor turned into a second disconnect.
                        if (c.running) {
                            c.log("FMO 连接中断: " + t);
                            c.disconnect();
                        }
                        return;
                    }
                }
                return;
            default:
                // PINGREQ well inside the 30 s keep-alive, presence and list pruning every 10 s.
                while (c.running) {
                    try {
                        Thread.sleep(10000L);
                        // Rechecked after the sleep so that a client closed during the wait sends
                        // nothing.
                        if (!c.running) return;
                        c.writeMqttPacket(12, new byte[0]);
                        c.sendPresence();
                        c.pruneStale();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        if (c.running) {
                            c.log("FMO 心跳失败: " + t);
                            c.disconnect();
                        }
                        return;
                    }
                }
        }
    }
}
