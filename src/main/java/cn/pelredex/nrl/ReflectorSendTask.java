/*
 * Sends one prepared datagram to the reflector while holding the session's sendLock, so it cannot
 * interleave with other sends that take the same lock.
 */
package cn.pelredex.nrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Sends one packet to the reflector on the session's executor; kind 0 (the unlink) then closes the socket. */
public final class ReflectorSendTask implements Runnable {
    public final DStarSession session;
    public final DatagramSocket socket;
    public final byte[] packet;
    public final InetAddress address;
    public final int port;
    public final int kind;

    public ReflectorSendTask(DStarSession session, DatagramSocket socket, byte[] packet, InetAddress address, int port, int kind) {
        this.session = session;
        this.socket = socket;
        this.packet = packet;
        this.address = address;
        this.port = port;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            synchronized (session.sendLock) {
                socket.send(new DatagramPacket(packet, packet.length, address, port));
            }
        } catch (Exception e) {
            // A failed send is only reported as a status. With kind 0 the socket is still closed
            // below, whether or not the send worked.
            session.postStatus("D-STAR 断开发送失败: " + e.getMessage());
        }
        if (kind == 0) socket.close();
    }
}
