/*
 * Stand-in for the FMO network: the registry's two HTTPS endpoints (/fmo/ping, /fmo/register on
 * the WebServer stand-in) and an MQTT 3.1.1 broker on 127.0.0.1. The registry issues a user
 * certificate per callsign; the broker accepts a CONNECT only when its password (base64url JSON)
 * carries the certificate issued to that username and a proof.signature that the certificate's
 * Ed25519 key made over this server's authoriser request (CBOR: server uid, callsign, auth host
 * and port, fingerprint, the login's timestamp, the certificate's hash), answers SUBSCRIBE (with or
 * without the QoS-1 flag) and PINGREQ, and delivers each PUBLISH to every subscriber whose filter
 * matches ('+').
 */
package cn.pelredex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

/**
 * Issues a user certificate per callsign over HTTP, then admits MQTT clients whose CONNECT
 * password proves that certificate's key, and relays each PUBLISH to the matching subscribers.
 */
public final class FmoServer implements AutoCloseable {
    private final WebServer web;
    private final ServerSocket broker;
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final AtomicInteger nextUid = new AtomicInteger(70001);
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    private static final class Session {
        final OutputStream out;
        final List<String> filters = new CopyOnWriteArrayList<>();

        Session(OutputStream out) {
            this.out = out;
        }
    }

    public FmoServer(WebServer web, int mqttPort) throws Exception {
        this.web = web;
        broker = new ServerSocket(mqttPort, 10, InetAddress.getLoopbackAddress());
        web.handle("/fmo/ping", this::ping);
        web.handle("/fmo/register", this::register);
        AprsServer.serve(broker, "stub-fmo-mqtt", this::serve);
    }

    private void ping(HttpExchange ex) throws java.io.IOException {
        JsonObject server = new JsonObject();
        server.addProperty("uid", 1);
        server.addProperty("callsign", "FMOSRV");
        server.addProperty("certFingerprint", Base64.getUrlEncoder().withoutPadding().encodeToString("FMOSRV-cert".getBytes(StandardCharsets.US_ASCII)));
        server.addProperty("mqttHost", "127.0.0.1");
        server.addProperty("mqttPort", broker.getLocalPort());
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.add("server", server);
        AccountApi.reply(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void register(HttpExchange ex) throws java.io.IOException {
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String call = req.has("callsign") ? req.get("callsign").getAsString() : "";
        JsonObject reply = new JsonObject();
        if (call.isEmpty() || !req.has("pubkey") || Base64.getUrlDecoder().decode(req.get("pubkey").getAsString()).length != 32) {
            reply.addProperty("ok", false);
            reply.addProperty("error", "callsign/pubkey");
        } else {
            long now = System.currentTimeMillis() / 1000;
            JsonObject subject = new JsonObject();
            subject.addProperty("callsign", call);
            subject.addProperty("uid", nextUid.getAndIncrement());
            subject.addProperty("publicKey", req.get("pubkey").getAsString());
            JsonObject cert = new JsonObject();
            cert.add("subject", subject);
            cert.addProperty("issuerSn", 1);
            cert.addProperty("iat", now);
            cert.addProperty("exp", now + 365L * 86400);
            JsonObject inter = new JsonObject();
            inter.addProperty("issuer", "FMOSRV");
            inter.addProperty("sn", 1);
            issued.put(call, cert.toString());
            reply.addProperty("ok", true);
            reply.add("userCert", cert);
            reply.add("intermediateCert", inter);
        }
        AccountApi.reply(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serve(Socket socket) {
        Session session = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            session = new Session(s.getOutputStream());
            while (true) {
                int head = in.read();
                if (head < 0) return;
                int len = 0;
                for (int mul = 1, b = 0x80; (b & 0x80) != 0; mul *= 128) {
                    b = in.readUnsignedByte();
                    len += (b & 0x7F) * mul;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                int type = head >> 4;
                if (type == 1) {
                    boolean ok = connectOk(body);
                    write(session, 0x20, new byte[]{0, (byte) (ok ? 0 : 5)});
                    if (!ok) return;
                    sessions.add(session);
                } else if (type == 8) {
                    for (int p = 2; p + 2 <= body.length; p += 3) {
                        int n = ((body[p] & 0xFF) << 8) | (body[p + 1] & 0xFF);
                        session.filters.add(new String(body, p + 2, n, StandardCharsets.UTF_8));
                        p += n;
                    }
                    // The SUBACK carries a single granted-QoS 0 byte however many filters the
                    // SUBSCRIBE listed, whereas an MQTT 3.1.1 broker returns one code per filter.
                    write(session, 0x90, new byte[]{body[0], body[1], 0});
                } else if (type == 12) {
                    write(session, 0xD0, new byte[0]);
                } else if (type == 3) {
                    String topic = new String(body, 2, ((body[0] & 0xFF) << 8) | (body[1] & 0xFF), StandardCharsets.UTF_8);
                    for (Session other : sessions) {
                        for (String f : other.filters) {
                            if (matches(f, topic)) {
                                write(other, 0x30, body);
                                break;
                            }
                        }
                    }
                } else if (type == 14) {
                    return;
                }
            }
        } catch (Exception e) {
            // The client went away; its subscriptions end with it.
        } finally {
            sessions.remove(session);
        }
    }

    /** CONNECT: the password JSON must carry the certificate issued to the username, signed for by its key. */
    private boolean connectOk(byte[] body) {
        // Takes the three strings after the 10-byte variable header as client id, username and
        // password, ignoring the connect flags, where an MQTT broker reads the flags and would
        // expect a will topic and message first when they are set.
        int p = 10;
        String[] fields = new String[3];
        for (int i = 0; i < 3; i++) {
            int n = ((body[p] & 0xFF) << 8) | (body[p + 1] & 0xFF);
            fields[i] = new String(body, p + 2, n, StandardCharsets.UTF_8);
            p += 2 + n;
        }
        try {
            JsonObject proof = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(fields[2]), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject cert = proof.getAsJsonObject("certPackage").getAsJsonObject("userCert");
            if (!cert.toString().equals(issued.get(fields[1]))) return false;
            JsonObject subject = cert.getAsJsonObject("subject");
            byte[] key = Base64.getUrlDecoder().decode(subject.get("publicKey").getAsString());
            byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cbor("FMO", 4, "userCert", cert.get("issuerSn").getAsLong(),
                    subject.get("callsign").getAsString().toUpperCase(java.util.Locale.ROOT), subject.get("uid").getAsLong(), key,
                    cert.get("iat").getAsLong(), cert.get("exp").getAsLong()));
            byte[] request = cbor("FMO", 4, "serverAuthorizerReqHttp", 1, "FMOSRV", 1, "user", "127.0.0.1", broker.getLocalPort(),
                    "FMOSRV-cert".getBytes(StandardCharsets.US_ASCII), proof.get("timestamp").getAsLong(), certHash);
            EdDSAEngine verifier = new EdDSAEngine();
            verifier.initVerify(new EdDSAPublicKey(new EdDSAPublicKeySpec(key, EdDSANamedCurveTable.getByName("Ed25519"))));
            return verifier.verifyOneShot(request, Base64.getUrlDecoder().decode(proof.getAsJsonObject("proof").get("signature").getAsString()));
        } catch (Exception e) {
            return false;
        }
    }

    /** A CBOR array of text strings, byte strings and unsigned integers. */
    private static byte[] cbor(Object... items) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        cborHead(b, 4, items.length);
        for (Object item : items) {
            if (item instanceof Number) {
                cborHead(b, 0, ((Number) item).longValue());
                continue;
            }
            byte[] bytes = item instanceof String ? ((String) item).getBytes(StandardCharsets.UTF_8) : (byte[]) item;
            cborHead(b, item instanceof String ? 3 : 2, bytes.length);
            b.write(bytes, 0, bytes.length);
        }
        return b.toByteArray();
    }

    private static void cborHead(ByteArrayOutputStream b, int major, long value) {
        int n = value < 24 ? 0 : value < 0x100 ? 1 : value < 0x10000 ? 2 : value < 0x100000000L ? 4 : 8;
        b.write(major << 5 | (n == 0 ? (int) value : n == 1 ? 24 : n == 2 ? 25 : n == 4 ? 26 : 27));
        for (int i = n - 1; i >= 0; i--) b.write((int) (value >> (8 * i)));
    }

    /**
     * Only '+' acts as a wildcard; '#' is compared literally, unlike MQTT, where it matches the
     * rest of the topic.
     */
    private static boolean matches(String filter, String topic) {
        String[] f = filter.split("/"), t = topic.split("/");
        if (f.length != t.length) return false;
        for (int i = 0; i < f.length; i++) if (!f[i].equals("+") && !f[i].equals(t[i])) return false;
        return true;
    }

    private static void write(Session s, int head, byte[] body) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head);
        int len = body.length;
        do {
            int d = len % 128;
            len /= 128;
            b.write(len > 0 ? d | 0x80 : d);
        } while (len > 0);
        b.write(body);
        synchronized (s) {
            s.out.write(b.toByteArray());
            s.out.flush();
        }
    }

    @Override
    public void close() throws Exception {
        broker.close();
        web.server.removeContext("/fmo/ping");
        web.server.removeContext("/fmo/register");
    }
}
