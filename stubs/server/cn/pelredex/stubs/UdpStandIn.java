/*
 * The shared part of the UDP stand-in servers (HBP master, DCS and NXDN reflectors, NRL2 server,
 * the voice room's media path): one socket on 127.0.0.1 and a daemon thread that hands every
 * datagram to handle().
 */
package cn.pelredex.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

abstract class UdpStandIn implements AutoCloseable {
    final DatagramSocket socket;

    UdpStandIn(int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts receiving; called last by the subclass constructor, once its fields are set. */
    final void serve(String name) {
        Thread t = new Thread(this::receive, name);
        t.setDaemon(true);
        t.start();
    }

    private void receive() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    abstract void handle(byte[] d, SocketAddress from) throws Exception;

    final void send(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    @Override
    public void close() {
        socket.close();
    }
}
