/*
 * Stand-in for a D-STAR reflector speaking DCS, UDP on 127.0.0.1 (the client's port is 30051):
 * answers a 519-byte link request with a 14-byte ACK (NAK for a module it does not have), sends
 * every linked client a 9-byte keepalive each second, takes the clients' keepalives, unlinks on the
 * 11-byte request (answered with a NAK whose module is ' '), and relays each 100-byte "0001"
 * voice packet to the other clients linked to the same module.
 */
package cn.pelredex.stubs;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DcsReflector extends UdpStandIn {
    private final String name;
    private final String modules;
    /** Linked clients and their module. */
    public final Map<SocketAddress, Character> clients = new ConcurrentHashMap<>();
    /** Every voice packet received, in order. */
    public final List<byte[]> voice = new CopyOnWriteArrayList<>();

    /** name is the reflector callsign ("DCS901"), modules the letters it serves. */
    public DcsReflector(int port, String name, String modules) throws Exception {
        super(port);
        this.name = name;
        this.modules = modules;
        serve("stub-dcs");
        Thread ka = new Thread(this::keepalive, "stub-dcs-keepalive");
        ka.setDaemon(true);
        ka.start();
    }

    @Override
    void handle(byte[] d, SocketAddress from) throws Exception {
        if (d.length == 519) {
            char module = (char) d[9];
            boolean ok = modules.indexOf(module) >= 0;
            if (ok) clients.put(from, module);
            send(reply(d, module, ok ? "ACK" : "NAK"), from);
        } else if (d.length == 11 && d[9] == ' ') {
            clients.remove(from);
            send(reply(d, ' ', "NAK"), from);
        } else if (d.length >= 100 && new String(d, 0, 4, StandardCharsets.US_ASCII).equals("0001")) {
            Character module = clients.get(from);
            if (module == null) return;
            voice.add(d);
            for (Map.Entry<SocketAddress, Character> c : clients.entrySet()) {
                if (!c.getKey().equals(from) && c.getValue().equals(module)) send(d, c.getKey());
            }
        }
    }

    /** 0-7 client callsign and module, 8 client module, 9 reflector module, 10-12 ACK/NAK. */
    private static byte[] reply(byte[] request, char module, String word) {
        byte[] r = new byte[14];
        System.arraycopy(request, 0, r, 0, 9);
        r[9] = (byte) module;
        System.arraycopy(word.getBytes(StandardCharsets.US_ASCII), 0, r, 10, 3);
        return r;
    }

    private void keepalive() {
        byte[] ka = Arrays.copyOf((name + "        ").getBytes(StandardCharsets.US_ASCII), 9);
        while (!socket.isClosed()) {
            try {
                for (SocketAddress c : clients.keySet()) send(ka, c);
                Thread.sleep(1000);
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

}
