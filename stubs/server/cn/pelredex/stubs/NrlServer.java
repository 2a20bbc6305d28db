/*
 * Stand-in for an NRL2 voice server (the app's NRL server entries): UDP on 127.0.0.1. Every packet is
 * the 48-byte NRL2 header ("NRL2", length, group, name, type at byte 20, sequence, callsign at 24-29,
 * SSID at 30) and a payload. It answers heartbeats (type 2) with a heartbeat, holds its rooms and
 * answers a list request (type 7, payload 0x02) with 0x02 and "id,name" lines, acknowledges a join
 * (type 7, 0x01 + int32 room) with 0x01 + room + room name, or "error: no such room", and relays voice
 * (types 1 A-law, 8 Opus, 9) from a client unchanged to the other clients in the room it joined.
 */
package cn.pelredex.stubs;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NrlServer extends UdpStandIn {
  private final Map<Integer, String> rooms;
  private final Map<SocketAddress, Integer> members = new ConcurrentHashMap<>();
  private static int seq;

  /** Serves the given rooms (id to name, in list order) on a free loopback port. */
  public NrlServer(Map<Integer, String> rooms) throws Exception {
    super(0);
    this.rooms = rooms;
    serve("nrl-server");
  }

  public int port() { return socket.getLocalPort(); }

  @Override
  void handle(byte[] d, SocketAddress from) throws IOException {
    if (d.length < 48 || !"NRL2".equals(new String(d, 0, 4, StandardCharsets.US_ASCII))) return;
    final int type = d[20] & 255;
    final byte[] payload = Arrays.copyOfRange(d, 48, d.length);
    if (type == 2) {
      send(packet(2, "NRLSRV", 0, new byte[0]), from);
    } else if (type == 7 && payload.length >= 5 && payload[0] == 1) {
      final int room = ByteBuffer.wrap(payload, 1, 4).getInt();
      final String name = rooms.get(room);
      if (name != null) members.put(from, room);
      final byte[] text = (name != null ? name : "error: no such room").getBytes(StandardCharsets.UTF_8);
      send(packet(7, "NRLSRV", 0, ByteBuffer.allocate(5 + text.length).put((byte) 1).putInt(room).put(text).array()), from);
    } else if (type == 7) {
      final StringBuilder list = new StringBuilder("\u0002");
      rooms.forEach((id, name) -> list.append(id).append(',').append(name).append('\n'));
      send(packet(7, "NRLSRV", 0, list.toString().getBytes(StandardCharsets.UTF_8)), from);
    } else if (type == 1 || type == 8 || type == 9) {
      final Integer room = members.get(from);
      for (Map.Entry<SocketAddress, Integer> member : members.entrySet()) {
        if (room != null && room.equals(member.getValue()) && !member.getKey().equals(from)) send(d, member.getKey());
      }
    }
  }

  /** One NRL2 packet: the 48-byte header for a callsign and SSID, then the payload. */
  public static synchronized byte[] packet(int type, String callsign, int ssid, byte[] payload) {
    final ByteBuffer b = ByteBuffer.allocate(48 + payload.length);
    b.put("NRL2".getBytes(StandardCharsets.US_ASCII)).putShort((short) (48 + payload.length));
    b.position(20);
    b.put((byte) type).put((byte) 1).putShort((short) seq++);
    b.put(Arrays.copyOf(callsign.getBytes(StandardCharsets.US_ASCII), 6)).put((byte) ssid).put((byte) 120);
    return b.position(48).put(payload).array();
  }
}
