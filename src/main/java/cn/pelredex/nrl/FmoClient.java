/*
 * Runs a client session over a hand-built MQTT 3.1.1 connection. login() either loads cached
 * certificates and an Ed25519 seed or registers a new key, signs a CBOR authorization request and
 * sends it as the CONNECT password, subscribes to every entry in topics, and starts two FmoWorker
 * threads named fmo-reader and fmo-heartbeat. handlePacket takes a PUBLISH body and dispatches on
 * its topic, either updating the station maps or decoding voice (raw PCM, Opus at 8 kHz or 48 kHz,
 * IMA ADPCM) for the listener. sendPendingAudio and sendPresence publish outgoing voice and
 * presence. sendPendingAudio sets nextRelayAcceptTime, which the receive paths read to drop this
 * client's own echoed packets. Every outgoing packet goes through writeMqttPacket, which
 * serialises writes on one lock.
 */
package cn.pelredex.nrl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;

/** FMO MQTT 客户端：注册登录、收发语音、维护在线列表。 */
public final class FmoClient {
	/**
	 * Directory holding fmo_user.json, fmo_intermediate.json and fmo_seed.txt; login() reads all
	 * three to skip registration, and writes them after a new registration.
	 */
	public final File dataDir;
	public final String serverHost;
	/**
	 * Upper-cased with Locale.ROOT by the constructor; login compares the cached certificate's
	 * callsign with it case-insensitively.
	 */
	public final String callsign;
	/**
	 * Key under which this client lists itself in appStations and the dmrId sent in presence; 48
	 * kHz voice whose sender id equals it is dropped.
	 */
	public final int dmrId;
	public final FmoListener listener;
	/**
	 * Filled by login() from the cached files or from the registration response; its seed is the
	 * 32-byte Ed25519 private key seed that signs the authorization request.
	 */
	public FmoCredentials credentials;
	public Socket socket;
	public BufferedOutputStream output;
	public BufferedInputStream input;
	/**
	 * Cleared by disconnect(); sendPresence returns without publishing while it is false.
	 */
	public volatile boolean running;
	public volatile boolean pending;
	/**
	 * Decoder state carried from one ADPCM frame to the next (predictor, step index, expected
	 * sequence); every access synchronizes on this object.
	 */
	public final AdpcmState adpcmState = new AdpcmState();
	/**
	 * Created lazily on the FMO/RAW path and replaced whenever the sender id or packet hash
	 * changes, so each stream starts with fresh decoder state; close() releases it.
	 */
	public FmoOpus opusDecoder;
	/**
	 * 8 kHz encoder that sendPendingAudio feeds with 320-sample blocks.
	 */
	public final FmoOpus opusEncoder = new FmoOpus(8000);
	/**
	 * 8 kHz decoder for ARCH-FMO8K voice, rebuilt for a new sender (relayId) or a frame with seq
	 * 0; close() releases it.
	 */
	public FmoOpus relayDecoder;
	/**
	 * One 48 kHz decoder shared by every sender on the generic ARCH- voice path; it is not reset
	 * between streams.
	 */
	public final FmoOpus hqDecoder = new FmoOpus(48000);
	/**
	 * Set on the first failed Opus decode, so the failure is logged once per client rather than
	 * once per frame.
	 */
	public boolean opusFailed;
	/**
	 * Keyed by uid from FMO/TELE telemetry; every reader and writer locks the map itself, and
	 * pruneStale drops entries unseen for 90 s.
	 */
	public final LinkedHashMap<Integer, FmoStation> fmoStations = new LinkedHashMap<Integer, FmoStation>();
	/**
	 * Keyed by dmrId from ARCH-PRESENCE messages, with the same locking and 90 s expiry as
	 * fmoStations.
	 */
	public final LinkedHashMap<Integer, TimedMessage> appStations = new LinkedHashMap<Integer, TimedMessage>();
	public Thread connectThread;
	public Thread readerThread;
	public Thread heartbeatThread;
	/**
	 * Frames sent so far. Each packet's timestamp is streamBase + frameCount * 40, so after 6
	 * frames the next packet carries streamBase + 240.
	 */
	public long frameCount;
	/**
	 * Written into the RAW header field that the receive side reads as packetHash, and used as the
	 * base of each timestamp.
	 */
	public long streamBase;
	public long lastSendTime;
	/**
	 * Queued little-endian 16-bit PCM to send; sendPendingAudio consumes whole 640-byte
	 * (320-sample) blocks and keeps the remainder.
	 */
	public final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
	/**
	 * Wall-clock millis when credentials were last set up; written into the TELE payload.
	 */
	public long loginTime;
	public int uid;
	/**
	 * With opusSessionTime, identifies the stream that the current opusDecoder was created for.
	 */
	public int opusSessionId;
	/**
	 * Holds the packetHash (RAW header word at offset 22) of the stream that opusDecoder was made
	 * for.
	 */
	public long opusSessionTime;
	/**
	 * Optional JSON object whose members sendPresence copies onto the presence message; text that
	 * does not parse is ignored.
	 */
	public volatile String presenceJson = null;
	// 中继去重与抑制
	public volatile long lastRelayHash = 0;
	/**
	 * Set by sendPendingAudio to send time + 1800 ms; the receive paths treat it as the end of the
	 * window in which echoes of this client's voice are dropped.
	 */
	public volatile long nextRelayAcceptTime = 0;
	/**
	 * Hash of the last A8P2 packet counted; a packet with a different hash counts as a new relay.
	 */
	public volatile long lastRelayKey = 0;
	/**
	 * Incremented under the client's own lock when a relay packet starts a new transmission (seq
	 * 0, or for A8P2 also a changed hash).
	 */
	public volatile long relayCount = 0;
	// 最近一次收到中继语音的时间：其后 2s 内丢弃 FMO/RAW 语音
	public volatile long lastRxTime = 0;

	/**
	 * Each entry gets its own SUBSCRIBE at QoS 0 right after CONNACK; + is the MQTT single-level
	 * wildcard, so FMO/QSO/+ delivers the ARCH- topics that handlePacket handles.
	 */
	public static final String[] topics = { "FMO/RAW", "FMO/TELE", "FMO/USER_RIG", "FMO/PROFILE", "FMO/LATE/UID_V1/+", "FMO/QSO/+" };

	public FmoClient(File dataDir, String callsign, int dmrId, FmoListener listener) {
		// 另建一个 48k 解码器实例，不保存，即刻释放其原生句柄
		new FmoOpus(48000).release();
		// The constructor only stores fields; no network work happens until login().
		this.dataDir = dataDir;
		this.serverHost = "relay.example";
		this.callsign = callsign.toUpperCase(Locale.ROOT);
		this.dmrId = dmrId;
		this.listener = listener;
	}

	/**
	 * Reads the whole file into memory and decodes it as UTF-8; an empty file yields an empty
	 * string.
	 */
	public static String readFile(File f) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) bo.write(b, 0, n);
		}
		return new String(bo.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes an MQTT UTF-8 string: a two-byte big-endian length, then the bytes, so "MQTT" becomes
	 * 00 04 followed by its four ASCII bytes.
	 */
	public static void writeString(ByteArrayOutputStream bo, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		bo.write(b.length >> 8);
		bo.write(b.length & 0xFF);
		bo.write(b);
	}

	/**
	 * Overwrites the file with the UTF-8 bytes of s.
	 */
	public static void writeFile(File f, String s) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}


	/**
	 * Releases both 8 kHz decoders and swallows any error so the socket close still runs, then
	 * drops the stream references; hqDecoder and opusEncoder are left as they are.
	 */
	public final void close() {
		if (opusDecoder != null) {
			try {
				opusDecoder.release();
			} catch (Throwable ignored) {
			}
			opusDecoder = null;
		}
		if (relayDecoder != null) {
			try {
				relayDecoder.release();
			} catch (Throwable ignored) {
			}
			relayDecoder = null;
		}
		try {
			if (socket != null) socket.close();
		} catch (Exception ignored) {
		}
		socket = null;
		input = null;
		output = null;
	}

	/**
	 * Any failure, whether network, JSON or signing, is rethrown unchanged through sneakyThrow
	 * without a checked-exception declaration.
	 */
	public final void login() {
		try {
			notifyState(1, "FMO 注册/登录中…");
			File userFile = new File(dataDir, "fmo_user.json");
			File inter = new File(dataDir, "fmo_intermediate.json");
			File seed = new File(dataDir, "fmo_seed.txt");
			boolean reg = false;
			// Cached credentials are reused only when all three files exist and the certificate
			// subject's callsign matches this client; otherwise a new key is registered.
			if (userFile.exists() && inter.exists() && seed.exists()) {
				JsonObject u = JsonParser.parseString(readFile(userFile)).getAsJsonObject();
				JsonObject im = JsonParser.parseString(readFile(inter)).getAsJsonObject();
				if (u.has("subject") && u.getAsJsonObject("subject").has("callsign") && u.getAsJsonObject("subject").get("callsign").getAsString().equalsIgnoreCase(callsign)) {
					credentials = new FmoCredentials();
					credentials.userCert = u;
					credentials.intermediateCert = im;
					credentials.seed = FmoCodec.decodeBase64Url(readFile(seed).trim());
					// Server registration data is fetched again on every login, even when the
					// certificates come from disk.
					credentials.server = FmoCodec.fetchFmoRegistration(serverHost);
					checkClockSkew(credentials.server.clockOffset);
					uid = credentials.userCert.getAsJsonObject("subject").get("uid").getAsInt();
					loginTime = System.currentTimeMillis();
					reg = true;
				}
			}
			if (!reg) {
				// A fresh random 32-byte seed. The public key sent for registration is derived
				// from it, and it is saved base64url-encoded only after the server accepts the
				// registration.
				byte[] priv = new byte[32];
				new SecureRandom().nextBytes(priv);
				ServerRegistration server = FmoCodec.fetchFmoRegistration(serverHost);
				EdDSANamedCurveSpec curve = EdDSANamedCurveTable.getByName("Ed25519");
				byte[] pub = new EdDSAPrivateKeySpec(priv, curve).getA().toByteArray();
				JsonObject request = new JsonObject();
				request.addProperty("callsign", callsign.toUpperCase(Locale.ROOT));
				request.addProperty("uid", 0);
				request.addProperty("pubkey", FmoCodec.encodeBase64Url(pub));
				HttpURLConnection conn = (HttpURLConnection) new URL("https://register.example/fmo/register").openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(request.toString().getBytes(StandardCharsets.UTF_8));
				}
				JsonObject response;
				try (InputStream in = conn.getInputStream()) {
					response = JsonParser.parseString(FmoCodec.readStreamUtf8(in)).getAsJsonObject();
				}
				// A missing or false ok field aborts login before anything is written, so a
				// rejected registration leaves the cached files unchanged.
				if (!response.has("ok") || !response.get("ok").getAsBoolean()) throw new IOException("FMO 注册被拒绝: " + (response.has("error") ? response.get("error").getAsString() : "unknown"));
				credentials = new FmoCredentials();
				credentials.userCert = response.getAsJsonObject("userCert");
				credentials.intermediateCert = response.getAsJsonObject("intermediateCert");
				credentials.seed = priv;
				credentials.server = server;
				checkClockSkew(server.clockOffset);
				uid = credentials.userCert.getAsJsonObject("subject").get("uid").getAsInt();
				loginTime = System.currentTimeMillis();
				// Writing these three files lets the next login take the cached branch.
				writeFile(userFile, credentials.userCert.toString());
				writeFile(inter, credentials.intermediateCert.toString());
				writeFile(seed, FmoCodec.encodeBase64Url(priv));
				log("FMO 自动注册成功 uid=" + uid + " callsign=" + callsign);
			}
			Socket newSocket = new Socket();
			// Connects to the MQTT host and port from the registration data, with a 15 s connect
			// timeout.
			newSocket.connect(new InetSocketAddress(credentials.server.host, credentials.server.port), 15000);
			// The login's answers may take as long as the connect; the reader loop then uses 1 s.
			newSocket.setSoTimeout(15000);
			socket = newSocket;
			input = new BufferedInputStream(newSocket.getInputStream());
			output = new BufferedOutputStream(newSocket.getOutputStream());
			ServerRegistration authServer = credentials.server;
			JsonObject authUser = credentials.userCert;
			// SHA-256 over a CBOR array rebuilt from the user certificate; the first argument, 9,
			// equals the element count, just as 12 does for the request below. The hash is
			// embedded in the signed request.
			byte[] certHash = MessageDigest.getInstance("SHA-256").digest(FmoCodec.encodeCbor(9, new Object[] { "FMO", 4, "userCert",
					authUser.get("issuerSn").getAsInt(), authUser.getAsJsonObject("subject").get("callsign").getAsString().toUpperCase(Locale.ROOT), authUser.getAsJsonObject("subject").get("uid").getAsInt(),
					FmoCodec.decodeBase64Url(authUser.getAsJsonObject("subject").get("publicKey").getAsString()), authUser.get("iat").getAsLong(), authUser.get("exp").getAsLong() }));
			byte[] fingerprint = FmoCodec.decodeBase64Url(authServer.fingerprint);
			// Seconds on the server's clock: local millis plus clockOffset, divided by 1000. For
			// example, local 1000000 ms with offset -3000 gives 997. The same value goes into both
			// the signed CBOR and the JSON sent with it.
			long timestamp = (System.currentTimeMillis() + authServer.clockOffset) / 1000;
			byte[] authRequest = FmoCodec.encodeCbor(12, new Object[] { "FMO", 4, "serverAuthorizerReqHttp", authServer.serverUid, authServer.serverCallsign.toUpperCase(Locale.ROOT), authServer.serverUid, "user", authServer.authHost, authServer.authPort,
					fingerprint, timestamp, certHash });
			EdDSANamedCurveSpec signCurve = EdDSANamedCurveTable.getByName("Ed25519");
			EdDSAPrivateKey privateKey = new EdDSAPrivateKey(new EdDSAPrivateKeySpec(credentials.seed, signCurve));
			EdDSAEngine signer = new EdDSAEngine();
			signer.initSign(privateKey);
			// ONE_SHOT_MODE expects the whole message in a single update call, which the next line
			// makes.
			signer.setParameter(EdDSAEngine.ONE_SHOT_MODE);
			signer.update(authRequest, 0, authRequest.length);
			String signature = FmoCodec.encodeBase64Url(signer.sign());
			JsonObject authRequestObj = new JsonObject();
			JsonObject certPackage = new JsonObject();
			certPackage.add("intermediateCert", credentials.intermediateCert);
			certPackage.add("userCert", credentials.userCert);
			authRequestObj.add("certPackage", certPackage);
			authRequestObj.addProperty("targetCallsign", authServer.serverCallsign);
			authRequestObj.addProperty("targetUID", authServer.serverUid);
			authRequestObj.addProperty("role", "user");
			authRequestObj.addProperty("targetUrl", authServer.authHost);
			authRequestObj.addProperty("targetPort", authServer.authPort);
			authRequestObj.addProperty("serverFingerprint", authServer.fingerprint);
			authRequestObj.addProperty("timestamp", timestamp);
			JsonObject proof = new JsonObject();
			proof.addProperty("signature", signature);
			authRequestObj.add("proof", proof);
			String user = credentials.userCert.getAsJsonObject("subject").get("callsign").getAsString();
			// The whole authorization JSON, base64url-encoded, becomes the MQTT password; the
			// username is the certificate's callsign as stored, not upper-cased.
			String pass = FmoCodec.encodeBase64Url(authRequestObj.toString().getBytes(StandardCharsets.UTF_8));
			String clientId = "ARCH-Android-" + uid;
			// CONNECT variable header: protocol name MQTT, level 4 (3.1.1), flags 0xC2 (username,
			// password, clean session) and keep-alive 0x001E, which is 30 s. The flags require the
			// payload to hold client id, username and password in that order.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			writeString(bo, "MQTT");
			bo.write(4);
			bo.write(0xC2);
			bo.write(0);
			bo.write(30);
			writeString(bo, clientId);
			writeString(bo, user);
			writeString(bo, pass);
			writeMqttPacket(1, bo.toByteArray());
			MqttPacket mr = readMqttPacket();
			// CONNACK is type 2 and its second byte is the return code; a closed stream, a short
			// body or any nonzero code aborts login.
			if (mr == null || mr.type != 2 || mr.body.length < 2 || (mr.body[1] & 0xFF) != 0) throw new IOException("MQTT SAS 登录失败");
			// Each SUBSCRIBE carries packet id 1, the topic and a requested QoS of 0; no SUBACK is
			// awaited here.
			for (String topic : topics) {
				ByteArrayOutputStream sub = new ByteArrayOutputStream();
				sub.write(0);
				sub.write(1);
				writeString(sub, topic);
				sub.write(0);
				writeMqttPacket(8, sub.toByteArray());
			}
			sendPresence();
			notifyState(2, "FMO 已连接");
			log("FMO MQTT 已登录 " + credentials.server.host + ":" + credentials.server.port + " auth=" + credentials.server.authHost + ":" + credentials.server.authPort + " uid=" + uid);
			// Switches to the 1 s timeout only after login's blocking reads are done.
			newSocket.setSoTimeout(1000);
			readerThread = new Thread(new FmoWorker(this, 1), "fmo-reader");
			readerThread.start();
			heartbeatThread = new Thread(new FmoWorker(this, 2), "fmo-heartbeat");
			heartbeatThread.start();
		} catch (Throwable t) {
			// sneakyThrow never returns; the throw keyword only ends the block for Java's flow
			// analysis.
			throw sneakyThrow(t);
		}
	}

	public final void log(String s) {
		if (listener != null) listener.onFmoLog(s);
	}

	/**
	 * Logs only when the offset is at least 5 s either way; for example, -7200 ms logs -7, since
	 * integer division truncates toward zero. The offset itself is applied in login's timestamp.
	 */
	public final void checkClockSkew(long serverTimeOffset) {
		if (Math.abs(serverTimeOffset) < 5000) return;
		log("FMO 时钟偏差校正 " + serverTimeOffset / 1000 + " 秒");
	}

	/**
	 * Input is a PUBLISH body without its fixed header: a two-byte big-endian topic length, the
	 * topic, then the payload. Because the subscriptions use QoS 0, no packet id sits between
	 * topic and payload, and a topic length that runs past the end drops the packet.
	 */
	public final void handlePacket(byte[] packet) {
		if (packet.length < 2) return;
		int topicLen = (packet[0] & 0xFF) << 8 | packet[1] & 0xFF;
		int psIdx = 2 + topicLen;
		if (psIdx > packet.length) return;
		String topic = new String(packet, 2, topicLen, StandardCharsets.UTF_8);
		if (topic.equals("FMO/TELE") && psIdx < packet.length) {
			byte[] teleData = Arrays.copyOfRange(packet, psIdx, packet.length);
			FmoTelemetry tele;
			// TELE layout read here: byte 0 equals 2, uid at 5, NUL-padded callsign in 9..20,
			// float frequency at 25; at least 33 bytes are required.
			if (teleData.length >= 33 && (teleData[0] & 0xFF) == 2) {
				tele = new FmoTelemetry();
				tele.uid = FmoCodec.readIntLe(5, teleData);
				int end = 9;
				while (end < 21 && teleData[end] != 0) end++;
				// The scan stops at the first NUL or after 12 bytes, so a callsign that fills its
				// field needs no terminator.
				tele.callsign = new String(teleData, 9, end - 9, StandardCharsets.US_ASCII);
				FmoCodec.readIntLe(21, teleData);
				tele.frequency = Float.intBitsToFloat(FmoCodec.readIntLe(25, teleData));
				Float.intBitsToFloat(FmoCodec.readIntLe(29, teleData));
			} else {
				tele = null;
			}
			// Telemetry with an empty callsign is not listed.
			if (tele != null && tele.callsign.length() > 0) {
				synchronized (fmoStations) {
					fmoStations.put(Integer.valueOf(tele.uid), new FmoStation(tele.uid, tele.callsign, tele.frequency, System.currentTimeMillis()));
				}
				notifyFmoOnline();
			}
			return;
		}
		// Missing fields default to 0 or "", only entries with a positive dmrId and a nonempty
		// callsign are stored, and parse errors are swallowed.
		if (topic.equals("FMO/QSO/ARCH-PRESENCE") && psIdx < packet.length) try {
			JsonObject presence = JsonParser.parseString(new String(packet, psIdx, packet.length - psIdx, StandardCharsets.UTF_8)).getAsJsonObject();
			int pDmr = presence.has("dmrId") ? presence.get("dmrId").getAsInt() : 0;
			String pCall = presence.has("callsign") ? presence.get("callsign").getAsString() : "";
			int pUid = presence.has("fmoUid") ? presence.get("fmoUid").getAsInt() : 0;
			if (pDmr > 0 && pCall.length() > 0) {
				synchronized (appStations) {
					appStations.put(Integer.valueOf(pDmr), new TimedMessage(pCall, System.currentTimeMillis(), pDmr));
				}
				notifyAppOnline();
			}
		} catch (Exception ignored) {
		}
		else if (topic.equals("FMO/QSO/ARCH-ROOMS") && psIdx < packet.length) try {
			if (listener != null) listener.onRooms(new String(packet, psIdx, packet.length - psIdx, StandardCharsets.UTF_8));
		} catch (Throwable ignored) {
		}
		else if (topic.equals("FMO/QSO/ARCH-FMO8P") && psIdx < packet.length) {
			byte[] payload = Arrays.copyOfRange(packet, psIdx, packet.length);
			// A8P2 layout: magic at 0..3, big-endian seq at 5..6, sender id at 7..10, hash at
			// 11..14, NUL-padded callsign at 15..26, then PCM from byte 27; the payload must
			// exceed 27 bytes.
			if (payload.length > 27 && payload[0] == 'A' && payload[1] == '8' && payload[2] == 'P' && payload[3] == '2') {
				long now = System.currentTimeMillis();
				int seq = (payload[5] & 0xFF) << 8 | payload[6] & 0xFF;
				int sid = (payload[7] & 0xFF) << 24 | (payload[8] & 0xFF) << 16 | (payload[9] & 0xFF) << 8 | payload[10] & 0xFF;
				// hash 取 payload[11..14] 32-bit 大端
				long packetHash = (long) (payload[11] & 0xFF) << 24 | (payload[12] & 0xFF) << 16 | (payload[13] & 0xFF) << 8 | payload[14] & 0xFF;
				// Stamped before the echo checks, so even a dropped relay packet mutes FMO/RAW for
				// the next 2 s.
				lastRxTime = now;
				// Packets from this uid are dropped at any time, but a matching hash is dropped
				// only before nextRelayAcceptTime. lastRelayHash is masked to 32 bits because
				// packetHash is built unsigned.
				if (sid == uid || lastRelayHash != 0 && packetHash == (lastRelayHash & 0xffffffffL) && now < nextRelayAcceptTime) return;
				int j = 15;
				while (j < 27 && payload[j] != 0) j++;
				String relayCallsign = new String(payload, 15, j - 15, StandardCharsets.US_ASCII).trim();
				// 中继计数：seq 为 0 或 hash 变化时算一次新中继
				synchronized (this) {
					if (seq == 0 || packetHash != lastRelayKey) {
						lastRelayKey = packetHash;
						relayCount++;
					}
				}
				// An odd trailing byte is ignored, so 33 bytes after the header give 16 samples.
				// The low byte is masked and the high byte keeps its sign, which yields signed
				// little-endian samples.
				int n = (payload.length - 27) / 2;
				short[] pcm = new short[n];
				for (int i = 0; i < n; i++) {
					int off = 27 + i * 2;
					pcm[i] = (short) (payload[off] & 0xFF | payload[off + 1] << 8);
				}
				if (listener == null) return;
				try {
					listener.onFmoVoice(sid, relayCallsign, pcm);
				} catch (Throwable t) {
					log("FMO PCM relay callback error " + t);
				}
			} else {
				// A8P1 has no hash field, so the callsign sits at 11..22 and PCM starts at byte
				// 23; only the own-uid check applies.
				if (payload.length <= 23 || payload[0] != 'A' || payload[1] != '8' || payload[2] != 'P' || payload[3] != '1') return;
				long now = System.currentTimeMillis();
				int seq = (payload[5] & 0xFF) << 8 | payload[6] & 0xFF;
				int sid = (payload[7] & 0xFF) << 24 | (payload[8] & 0xFF) << 16 | (payload[9] & 0xFF) << 8 | payload[10] & 0xFF;
				lastRxTime = now;
				if (sid == uid) return;
				int j = 11;
				while (j < 23 && payload[j] != 0) j++;
				String relayCallsign = new String(payload, 11, j - 11, StandardCharsets.US_ASCII).trim();
				synchronized (this) {
					if (seq == 0) relayCount++;
				}
				int n = (payload.length - 23) / 2;
				short[] pcm = new short[n];
				for (int i = 0; i < n; i++) {
					int off = 23 + i * 2;
					pcm[i] = (short) (payload[off] & 0xFF | payload[off + 1] << 8);
				}
				if (listener == null) return;
				try {
					listener.onFmoVoice(sid, relayCallsign, pcm);
				} catch (Throwable t) {
					log("FMO PCM relay callback error " + t);
				}
			}
		} else if (topic.equals("FMO/QSO/ARCH-FMO8K") && psIdx < packet.length) {
			byte[] payload = Arrays.copyOfRange(packet, psIdx, packet.length);
			// A8K1 uses the A8P1 header layout, but everything after byte 23 is one Opus packet
			// passed to relayDecoder with 320.
			if (payload.length <= 23 || payload[0] != 'A' || payload[1] != '8' || payload[2] != 'K' || payload[3] != '1') return;
			int seq = (payload[5] & 0xFF) << 8 | payload[6] & 0xFF;
			int sid = (payload[7] & 0xFF) << 24 | (payload[8] & 0xFF) << 16 | (payload[9] & 0xFF) << 8 | payload[10] & 0xFF;
			int j = 11;
			while (j < 23 && payload[j] != 0) j++;
			String relayCallsign = new String(payload, 11, j - 11, StandardCharsets.US_ASCII).trim();
			// A new decoder for each sender or stream start (seq 0) keeps Opus state from carrying
			// over between talkers; for example, sid 5 followed by sid 7 forces a rebuild.
			if (relayDecoder == null || relayId != sid || seq == 0) {
				if (relayDecoder != null) relayDecoder.release();
				relayDecoder = new FmoOpus(8000);
				relayId = sid;
			}
			short[] pcm = relayDecoder.decode(320, Arrays.copyOfRange(payload, 23, payload.length));
			if (pcm == null || pcm.length <= 0) return;
			// Here only frames that decode to samples refresh lastRxTime, unlike the A8P paths.
			lastRxTime = System.currentTimeMillis();
			if (listener == null) return;
			try {
				listener.onFmoVoice(sid, relayCallsign, pcm);
			} catch (Throwable t) {
				log("FMO relay callback error " + t);
			}
		} else if (topic.startsWith("FMO/QSO/ARCH-") && psIdx < packet.length) {
			byte[] payload = Arrays.copyOfRange(packet, psIdx, packet.length);
			// Any other ARCH- topic must carry the A48K magic. The sender id is compared with
			// dmrId rather than uid, and the callsign is not trimmed.
			if (payload.length <= 23 || payload[0] != 'A' || payload[1] != '4' || payload[2] != '8' || payload[3] != 'K') return;
			int sid = (payload[7] & 0xFF) << 24 | (payload[8] & 0xFF) << 16 | (payload[9] & 0xFF) << 8 | payload[10] & 0xFF;
			if (sid == dmrId) return;
			int j = 11;
			while (j < 23 && payload[j] != 0) j++;
			String relayCallsign = new String(payload, 11, j - 11, StandardCharsets.US_ASCII);
			short[] pcm = hqDecoder.decode(960, Arrays.copyOfRange(payload, 23, payload.length));
			if (pcm == null) return;
			if (listener == null) return;
			try {
				listener.onHqVoice(sid, relayCallsign, pcm);
			} catch (Throwable t) {
				log("48k 语音回调异常 " + t);
			}
		} else if (topic.equals("FMO/RAW") && psIdx < packet.length) {
			// RAW header fields read: sender id at 6, callsign at 10..21, packetHash at 22, total
			// length at 30, CRC at 36; frames start at byte 64.
			byte[] data = Arrays.copyOfRange(packet, psIdx, packet.length);
			int sid = 0;
			long packetHash = 0;
			boolean packetOk = false;
			String callsign = null;
			ArrayList<EncodedFrame> frames = new ArrayList<EncodedFrame>();
			if (data.length >= 64) {
				sid = FmoCodec.readIntLe(6, data);
				FmoCodec.readIntLe(41, data);
				packetHash = FmoCodec.readIntLe(22, data);
				FmoCodec.readIntLe(26, data);
				int callsignEnd = 10;
				while (callsignEnd < 22 && data[callsignEnd] != 0) callsignEnd++;
				callsign = new String(data, 10, callsignEnd - 10, StandardCharsets.US_ASCII);
				// The header's total length is clamped to the received size, so a larger claim
				// cannot push reads past the array.
				int dataEnd = Math.min(data.length, FmoCodec.readIntLe(30, data));
				int offset = 64;
				// Each frame has its total length at +2..3, type at +8 and an inner length at
				// +9..10 that covers 8 header bytes plus the payload, with the payload from +16. A
				// 40-byte payload gives len 56 and pl 48 and copies +16..+56.
				while (offset + 8 <= dataEnd) {
					int len = (data[offset + 2] & 0xFF) | ((data[offset + 3] & 0xFF) << 8);
					// A length under 16 or past dataEnd stops parsing; frames already collected
					// still depend on the CRC check below.
					if (len < 16 || offset + len > dataEnd) break;
					int ft = data[offset + 8] & 0xFF;
					int pl = (data[offset + 9] & 0xFF) | ((data[offset + 10] & 0xFF) << 8);
					// Frames with pl of 8 or less carry no payload and are skipped, but offset
					// still advances.
					if (pl > 8 && pl <= len) frames.add(new EncodedFrame(ft, Arrays.copyOfRange(data, offset + 16, offset + 8 + pl)));
					offset += len;
				}
				// CRC32 covers only the frame area from 64 to dataEnd; a mismatch, or data shorter
				// than 64 bytes, drops the whole packet.
				CRC32 crc = new CRC32();
				crc.update(data, 64, Math.max(0, dataEnd - 64));
				packetOk = crc.getValue() == (FmoCodec.readIntLe(36, data) & 0xFFFFFFFFL);
			}
			if (!packetOk) return;
			// Own uid or a matching hash is dropped only before nextRelayAcceptTime; here the hash
			// is compared with the full stored long.
			if ((sid == uid || lastRelayHash != 0 && packetHash == lastRelayHash) && System.currentTimeMillis() < nextRelayAcceptTime) return;
			if (System.currentTimeMillis() - lastRxTime < 2000) return;
			for (EncodedFrame f : frames) {
				short[] pcm = null;
				if (f.frameType == 2) {
					// IMA ADPCM 解码：8 字节头（序号、预测值、步长索引、采样数）后每字节两个 4-bit 样本
					byte[] b = f.payload;
					synchronized (adpcmState) {
						// The output is always 640 samples, with unused slots left at zero: 320
						// data bytes fill all 640, while 100 bytes give 200 samples followed by
						// 440 zeros.
						pcm = new short[640];
						if (b != null && b.length >= 8) {
							// Header fields are little-endian: seq at 0..1, predictor at 2..3,
							// step index at 4, fallback count at 6.
							int seq = b[0] & 0xFF | (b[1] & 0xFF) << 8;
							short predictor = (short) (b[2] & 0xFF | (b[3] & 0xFF) << 8);
							int index = b[4] & 0xFF;
							int count = b.length - 8;
							// The sample-byte count is normally the length after the header; if
							// that is 0 or over 320, the byte at 6 is used, then 320.
							if (count <= 0 || count > 320) {
								if (b.length > 6) {
									count = b[6] & 0xFF;
								} else {
									count = 320;
								}
								if (count <= 0 || count > 320) {
									count = 320;
								}
							}
							// Header predictor and step index are loaded only at a stream start
							// (seq 0) or on a sequence gap; otherwise decoding continues from the
							// previous frame's state. After seq 9 the state expects 10, so a frame
							// with seq 10 keeps going.
							if (seq == 0 || seq != (adpcmState.sequence & 0xFFFF)) {
								adpcmState.predictor = predictor;
								adpcmState.stepIndex = index;
							}
							int out = 0;
							// The high nibble of each byte decodes first, then the low one.
							for (int pos = 8; pos < count + 8 && out < 640; pos++) {
								byte value = b[pos];
								for (int half = 0; half < 2 && out < 640; half++) {
									int nibble;
									if (half == 0) {
										nibble = (value & 0xFF) >>> 4 & 0xF;
									} else {
										nibble = value & 0xF;
									}
									int stepIndex = adpcmState.stepIndex;
									int step = AdpcmState.STEP_TABLE[stepIndex];
									// diff starts at step/8 and adds step, step/2 and step/4 for
									// nibble bits 2, 1 and 0, while bit 3 is the sign. For
									// example, step 16 and nibble 0x5 give 2 + 16 + 4 = 22 added
									// to the predictor.
									int diff = step >>> 3;
									if ((nibble & 4) != 0) diff += step;
									if ((nibble & 2) != 0) diff += step >>> 1;
									if ((nibble & 1) != 0) diff += step >>> 2;
									if ((nibble & 8) != 0) {
										adpcmState.predictor -= diff;
									} else {
										adpcmState.predictor += diff;
									}
									// Clamping the predictor to 16-bit range and the index to
									// 0..88 keeps the state valid for the next nibble's table
									// lookup.
									if (adpcmState.predictor > 32767) adpcmState.predictor = 32767;
									if (adpcmState.predictor < -32768) adpcmState.predictor = -32768;
									adpcmState.stepIndex = stepIndex + AdpcmState.INDEX_TABLE[nibble];
									if (adpcmState.stepIndex < 0) adpcmState.stepIndex = 0;
									if (adpcmState.stepIndex > 88) adpcmState.stepIndex = 88;
									pcm[out++] = (short) adpcmState.predictor;
								}
							}
							// Stores the next expected sequence, wrapping 65535 to 0.
							adpcmState.sequence = seq + 1 & 0xFFFF;
						}
					}
				} else if (f.frameType == 1) {
					// The decoder is reused only while both sid and packetHash stay the same.
					if (opusDecoder == null || opusSessionId != sid || opusSessionTime != packetHash) {
						if (opusDecoder != null) opusDecoder.release();
						opusDecoder = new FmoOpus(8000);
						opusSessionId = sid;
						opusSessionTime = packetHash;
					}
					pcm = opusDecoder.decode(320, f.payload);
					if (pcm == null && !opusFailed) {
						opusFailed = true;
						log("FMO OPUS 解码失败");
					}
				} else if (f.frameType == 0) {
					// Type 0 is raw little-endian 16-bit PCM, and an odd last byte is dropped.
					int n = f.payload.length / 2;
					pcm = new short[n];
					for (int i = 0; i < n; i++) pcm[i] = (short) (f.payload[i * 2] & 0xFF | f.payload[i * 2 + 1] << 8);
				}
				if (pcm == null) continue;
				if (listener == null) continue;
				try {
					listener.onFmoVoice(sid, callsign, pcm);
				} catch (Throwable t) {
					log("FMO 语音回调异常 " + t);
				}
			}
		}
	}

	/**
	 * Sender id that the current relayDecoder was created for; starts at 0.
	 */
	public int relayId;

	/**
	 * Removes stations last seen more than 90 s ago, so one seen at 10000 ms is pruned at 100001
	 * ms. Both sorted lists are then republished even if nothing was removed.
	 */
	public final void pruneStale() {
		long now = System.currentTimeMillis();
		synchronized (fmoStations) {
			for (Iterator<Map.Entry<Integer, FmoStation>> it = fmoStations.entrySet().iterator(); it.hasNext(); ) if (now - it.next().getValue().lastSeen > 90000) it.remove();
		}
		notifyFmoOnline();
		synchronized (appStations) {
			for (Iterator<Map.Entry<Integer, TimedMessage>> it = appStations.entrySet().iterator(); it.hasNext(); ) if (now - it.next().getValue().timestamp > 90000) it.remove();
		}
		notifyAppOnline();
	}

	/**
	 * Values are copied under the map lock, while sorting and the listener call run outside it, so
	 * the callback does not hold the lock that packet handling needs.
	 */
	public final void notifyFmoOnline() {
		if (listener == null) return;
		ArrayList<FmoStation> list;
		synchronized (fmoStations) {
			list = new ArrayList<>(fmoStations.values());
		}
		Collections.sort(list, new NameComparator(0));
		listener.onFmoOnline(list);
	}

	public final void notifyAppOnline() {
		if (listener == null) return;
		ArrayList<TimedMessage> list;
		synchronized (appStations) {
			list = new ArrayList<>(appStations.values());
		}
		Collections.sort(list, new NameComparator(1));
		listener.onFmoAppOnline(list);
	}

	// --- 发送音频 (PTT) ---

	public final void sendPendingAudio() throws IOException {
		// Does nothing until at least 640 bytes (320 samples) are queued; each call packs up to 6
		// encoded blocks into one FMO/RAW packet.
		byte[] data = pcmBuffer.toByteArray();
		if (data.length < 640) return;

		ArrayList<EncodedFrame> frames = new ArrayList<EncodedFrame>();
		int offset = 0;
		// With 4000 queued bytes this loop makes 6 frames (3840 bytes) and leaves 160 bytes for
		// the next call.
		while (data.length - offset >= 640 && frames.size() < 6) {
			short[] pcm = new short[320];
			for (int k = 0; k < 320; k++) {
				int pos = k * 2 + offset;
				pcm[k] = (short) (data[pos + 1] << 8 | data[pos] & 0xFF);
			}
			offset += 640;
			byte[] op = null;
			try {
				op = opusEncoder.encode(pcm);
			} catch (Throwable ignored) {
			}
			if (op != null && op.length > 0) frames.add(new EncodedFrame(1, op));
			else synchronized (adpcmState) {
				// 编码失败时发送空 ADPCM 帧
				frames.add(new EncodedFrame(2, new byte[328]));
			}
		}
		if (frames.isEmpty()) return;

		// The timestamp is taken before frameCount advances, so it marks this packet's first
		// frame.
		long timestamp = streamBase + frameCount * 40;
		frameCount += frames.size();
		long now = System.currentTimeMillis();
		// 发送后 1.8s 内忽略自身回环的 RAW 包
		nextRelayAcceptTime = now + 1800;
		lastSendTime = now;

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int index = 0;
		// Frame numbers are 1-based, with outer length = payload + 16 and inner length = payload +
		// 8, which is the layout handlePacket parses.
		while (index < frames.size()) {
			EncodedFrame frame = frames.get(index);
			int length = frame.payload.length;
			index++;
			FmoCodec.writeShortLe(body, index);
			FmoCodec.writeShortLe(body, length + 16);
			FmoCodec.writeIntLe(body, 0L);
			body.write(frame.frameType);
			FmoCodec.writeShortLe(body, length + 8);
			body.write(FmoCodec.FRAME_RESERVED);
			body.write(frame.payload);
		}
		byte[] frameData = body.toByteArray();
		// CRC32 over the frame bytes only, the same range that handlePacket checks from offset 64.
		CRC32 crc = new CRC32();
		crc.update(frameData);
		// 64 字节包头 + 帧数据
		ByteArrayOutputStream pkt = new ByteArrayOutputStream();
		// Fields land at offsets 0, 2, 6 (uid), 10 (callsign), 22 (streamBase), 26 (timestamp), 30
		// (total length), 34 (frame count), 36 (CRC), 40, 41 (server uid), and 19 zero bytes pad
		// to 64; these match the receive-side reads.
		FmoCodec.writeShortLe(pkt, 1);
		FmoCodec.writeIntLe(pkt, 0L);
		FmoCodec.writeIntLe(pkt, uid);
		byte[] callsignBytes = callsign.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
		byte[] callsignField = new byte[12];
		// The callsign is cut to 12 bytes or zero-padded.
		System.arraycopy(callsignBytes, 0, callsignField, 0, Math.min(12, callsignBytes.length));
		pkt.write(callsignField);
		FmoCodec.writeIntLe(pkt, streamBase);
		FmoCodec.writeIntLe(pkt, timestamp);
		FmoCodec.writeIntLe(pkt, frameData.length + 64);
		FmoCodec.writeShortLe(pkt, frames.size());
		FmoCodec.writeIntLe(pkt, crc.getValue());
		pkt.write(0);
		FmoCodec.writeIntLe(pkt, credentials.server.serverUid);
		pkt.write(new byte[19]);
		pkt.write(frameData);
		publish("FMO/RAW", pkt.toByteArray());

		// Keeps the bytes not yet encoded for the next call by resetting the buffer and writing
		// them back.
		int used = offset;
		pcmBuffer.reset();
		if (data.length - used > 0) pcmBuffer.write(data, used, data.length - used);
	}

	/**
	 * Publishes TELE and ARCH-PRESENCE and also adds this client to both local maps, so it shows
	 * online without waiting for its own echo.
	 */
	public final void sendPresence() throws IOException {
		if (!running) return;
		// TELE 遥测
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// 33 bytes in the layout the TELE parser reads: type 2, loginTime at 1, uid at 5, callsign
		// at 9..20, seconds at 21, then the same frequency float at 25 and 29.
		p.write(2);
		FmoCodec.writeIntLe(p, loginTime);
		FmoCodec.writeIntLe(p, uid);
		byte[] callsignBytes = callsign.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
		byte[] callsignField = new byte[12];
		System.arraycopy(callsignBytes, 0, callsignField, 0, Math.min(12, callsignBytes.length));
		p.write(callsignField);
		FmoCodec.writeIntLe(p, System.currentTimeMillis() / 1000L);
		FmoCodec.writeIntLe(p, Float.floatToIntBits(438.5F));
		FmoCodec.writeIntLe(p, Float.floatToIntBits(438.5F));
		publish("FMO/TELE", p.toByteArray());
		synchronized (fmoStations) {
			fmoStations.put(Integer.valueOf(uid), new FmoStation(uid, callsign, 438.5f, System.currentTimeMillis()));
		}
		notifyFmoOnline();
		// presence 心跳
		JsonObject presence = new JsonObject();
		presence.addProperty("callsign", callsign);
		presence.addProperty("dmrId", dmrId);
		presence.addProperty("fmoUid", uid);
		presence.addProperty("time", System.currentTimeMillis() / 1000);
		// The field is read once into a local; keys in that JSON replace callsign, dmrId, fmoUid
		// or time when names collide.
		String json = presenceJson;
		if (json != null) {
			try {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) presence.add(e.getKey(), e.getValue());
			} catch (Throwable ignored) {
			}
		}
		publish("FMO/QSO/ARCH-PRESENCE", presence.toString().getBytes(StandardCharsets.UTF_8));
		synchronized (appStations) {
			appStations.put(Integer.valueOf(dmrId), new TimedMessage(callsign, System.currentTimeMillis(), dmrId));
		}
		notifyAppOnline();
	}

	/**
	 * PUBLISH type 3 with flags 0 (QoS 0, no retain), so the body is just the topic string and
	 * payload, with no packet id.
	 */
	public final void publish(String topic, byte[] payload) throws IOException {
		ByteArrayOutputStream pk = new ByteArrayOutputStream();
		writeString(pk, topic);
		pk.write(payload);
		writeMqttPacket(3, pk.toByteArray());
	}

	/**
	 * Returns null when the stream ends before a packet starts, while an end inside a packet
	 * throws. The remaining length is a base-128 varint, low group first: bytes 0xC1 0x02 give 65
	 * + 2*128 = 321, and a fifth length byte is rejected.
	 */
	public final MqttPacket readMqttPacket() throws IOException {
		int b = input.read();
		if (b < 0) return null;
		int len = 0, mul = 1, i, count = 0;
		do {
			if (count++ >= 4) throw new IOException("MQTT remaining length malformed");
			i = input.read();
			if (i < 0) throw new EOFException();
			len += (i & 0x7f) * mul;
			mul *= 128;
		} while ((i & 0x80) != 0);
		byte[] data = new byte[len];
		int off = 0;
		while (off < len) {
			int n = input.read(data, off, len - off);
			if (n < 0) throw new EOFException();
			off += n;
		}
		MqttPacket p = new MqttPacket();
		// The type is the high nibble; the flag nibble is discarded.
		p.type = (b >> 4) & 0xf;
		p.body = data;
		return p;
	}

	public final void notifyState(int state, String msg) {
		if (listener != null) listener.onFmoState(state, msg);
	}

	/**
	 * Clears running first so sendPresence stops publishing, closes the socket next, then
	 * interrupts the three threads.
	 */
	public final void disconnect() {
		running = false;
		close();
		if (connectThread != null) connectThread.interrupt();
		if (readerThread != null) readerThread.interrupt();
		if (heartbeatThread != null) heartbeatThread.interrupt();
		notifyState(0, "FMO 已断开");
	}

	/**
	 * The lock is the class object, so callers on different threads cannot interleave bytes of two
	 * packets, and every FmoClient instance shares this one lock. The length encoding mirrors
	 * readMqttPacket, so 321 becomes 0xC1 0x02.
	 */
	public final void writeMqttPacket(int type, byte[] payload) throws IOException {
		synchronized (FmoClient.class) {
			// SUBSCRIBE (8) carries the fixed-header flags 0010 that MQTT 3.1.1 requires.
			output.write(type << 4 | (type == 8 ? 2 : 0));
			OutputStream o = output;
			int len = payload.length;
			do {
				int d = len % 128;
				len /= 128;
				if (len > 0) d |= 0x80;
				o.write(d);
			} while (len > 0);
			output.write(payload);
			output.flush();
		}
	}

	// 不声明受检异常，原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}}
