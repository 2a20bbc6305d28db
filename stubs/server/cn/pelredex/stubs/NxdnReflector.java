/*
 * Stand-in for an NXDN reflector, UDP on 127.0.0.1 (41400 in the app's lists) for one talkgroup:
 * a "NXDNP" poll for its TG registers the sender and is echoed back, "NXDNU" drops it, and each
 * 43-byte "NXDND" frame to its TG from a registered client is forwarded to the other clients.
 */
package cn.pelredex.stubs;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NxdnReflector extends UdpStandIn {
    private final int tg;
    /** Registered clients and the callsign they poll with. */
    public final Map<SocketAddress, String> clients = new ConcurrentHashMap<>();

    public NxdnReflector(int port, int tg) throws Exception {
        super(port);
        this.tg = tg;
        serve("stub-nxdn");
    }

    @Override
    void handle(byte[] d, SocketAddress from) throws Exception {
        String tag = new String(d, 0, Math.min(5, d.length), StandardCharsets.US_ASCII);
        if (d.length == 17 && ((d[15] & 0xFF) << 8 | (d[16] & 0xFF)) == tg) {
            if (tag.equals("NXDNP")) {
                clients.put(from, new String(d, 5, 10, StandardCharsets.US_ASCII).trim());
                send(d, from);
            } else if (tag.equals("NXDNU")) {
                clients.remove(from);
            }
        } else if (tag.equals("NXDND") && d.length == 43 && clients.containsKey(from) && ((d[7] & 0xFF) << 8 | (d[8] & 0xFF)) == tg) {
            for (SocketAddress c : clients.keySet()) if (!c.equals(from)) send(d, c);
        }
    }

}
