/*
 * Stand-in for a DMR Homebrew (HBP/MMDVM) master. UDP on 127.0.0.1: answers RPTL with a salt,
 * checks RPTK's SHA-256(salt + password) against the password of the account AccountApi holds for
 * the peer's DMR id (the peer id, or it less a two-digit ESSID; MSTNAK on a wrong one or no
 * account), takes RPTC only after a good RPTK from that peer, then RPTO, answers
 * RPTPING with MSTPONG, forgets a peer on RPTCL, relays each DMRD packet to the other logged-in
 * peers, and as talkgroup 9990 (parrot) plays a peer's transmission back to it 2.5 s after its end.
 */
package cn.pelredex.stubs;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class HbpMaster extends UdpStandIn {
    public static final int PARROT = 9990;

    private final AccountApi accounts;
    private final Map<Integer, byte[]> salts = new ConcurrentHashMap<>();
    /** Peers whose RPTK was good, until their RPTC. */
    private final Set<Integer> checked = ConcurrentHashMap.newKeySet();
    /** Logged-in peers by id. */
    public final Map<Integer, SocketAddress> peers = new ConcurrentHashMap<>();
    /** Callsign from each peer's RPTC, and its last RPTO options. */
    public final Map<Integer, String> callsigns = new ConcurrentHashMap<>();
    public final Map<Integer, String> options = new ConcurrentHashMap<>();
    /** Every DMRD packet received, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final List<byte[]> parrot = new ArrayList<>();

    public HbpMaster(int port, AccountApi accounts) throws Exception {
        super(port);
        this.accounts = accounts;
        serve("stub-hbp");
    }

    @Override
    void handle(byte[] d, SocketAddress from) throws Exception {
        String tag = new String(d, 0, Math.min(7, d.length), StandardCharsets.US_ASCII);
        if (tag.startsWith("DMRD")) {
            dmrd(d, from);
            return;
        }
        int id = d.length >= 8 ? ((d[4] & 0xFF) << 24) | ((d[5] & 0xFF) << 16) | ((d[6] & 0xFF) << 8) | (d[7] & 0xFF) : 0;
        byte[] idBytes = Arrays.copyOfRange(d, 4, 8);
        if (tag.startsWith("RPTPING")) {
            id = ((d[7] & 0xFF) << 24) | ((d[8] & 0xFF) << 16) | ((d[9] & 0xFF) << 8) | (d[10] & 0xFF);
            if (peers.containsKey(id)) send(concat("MSTPONG", Arrays.copyOfRange(d, 7, 11)), from);
        } else if (tag.startsWith("RPTCL")) {
            id = ((d[5] & 0xFF) << 24) | ((d[6] & 0xFF) << 16) | ((d[7] & 0xFF) << 8) | (d[8] & 0xFF);
            peers.remove(id);
        } else if (tag.startsWith("RPTL")) {
            byte[] salt = new byte[4];
            new Random().nextBytes(salt);
            salts.put(id, salt);
            send(concat("RPTACK", salt), from);
        } else if (tag.startsWith("RPTK")) {
            byte[] salt = salts.remove(id);
            String password = password(id);
            boolean ok = false;
            if (d.length == 40 && salt != null && password != null) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(salt);
                sha.update(password.getBytes(StandardCharsets.UTF_8));
                ok = Arrays.equals(sha.digest(), Arrays.copyOfRange(d, 8, 40));
            }
            if (ok) checked.add(id);
            send(concat(ok ? "RPTACK" : "MSTNAK", idBytes), from);
        } else if (tag.startsWith("RPTC") && d.length == 302 && checked.remove(id)) {
            callsigns.put(id, new String(d, 8, 8, StandardCharsets.US_ASCII).trim());
            peers.put(id, from);
            send(concat("RPTACK", idBytes), from);
        } else if (tag.startsWith("RPTO") && peers.containsKey(id)) {
            options.put(id, new String(d, 8, d.length - 8, StandardCharsets.US_ASCII));
            send(concat("RPTACK", idBytes), from);
        }
    }

    private void dmrd(byte[] d, SocketAddress from) throws Exception {
        if (d.length < 55) return;
        int peer = ((d[11] & 0xFF) << 24) | ((d[12] & 0xFF) << 16) | ((d[13] & 0xFF) << 8) | (d[14] & 0xFF);
        if (!from.equals(peers.get(peer))) return;
        received.add(d);
        int dst = ((d[8] & 0xFF) << 16) | ((d[9] & 0xFF) << 8) | (d[10] & 0xFF);
        if (dst != PARROT) {
            for (Map.Entry<Integer, SocketAddress> e : peers.entrySet()) if (e.getKey() != peer) send(d, e.getValue());
            return;
        }
        synchronized (parrot) {
            parrot.add(d);
            // Terminator (call type 2, data type 2): play the recording back under a new stream id.
            if ((d[15] & 0x3F) != 0x22) return;
            List<byte[]> take = new ArrayList<>(parrot);
            parrot.clear();
            Thread t = new Thread(() -> replay(take, from), "stub-hbp-parrot");
            t.setDaemon(true);
            t.start();
        }
    }

    private void replay(List<byte[]> packets, SocketAddress to) {
        try {
            Thread.sleep(2500);
            byte[] stream = new byte[4];
            new Random().nextBytes(stream);
            for (byte[] p : packets) {
                byte[] copy = p.clone();
                System.arraycopy(stream, 0, copy, 16, 4);
                send(copy, to);
                Thread.sleep(20);
            }
        } catch (Exception ignored) {
            // The master closed during the replay.
        }
    }

    /** The password of the account registered with the peer's DMR id, or null. */
    private String password(int peer) {
        for (JSONObject account : accounts.accounts.values()) {
            int dmrId = account.optInt("dmrId");
            if (dmrId > 0 && (peer == dmrId || peer / 100 == dmrId)) return account.optString("password");
        }
        return null;
    }

    private static byte[] concat(String tag, byte[] tail) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        byte[] r = Arrays.copyOf(t, t.length + tail.length);
        System.arraycopy(tail, 0, r, t.length, tail.length);
        return r;
    }

}
