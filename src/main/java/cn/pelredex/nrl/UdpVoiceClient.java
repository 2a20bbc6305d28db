/*
 * Runs an encrypted UDP voice transport. The constructor derives separate uplink and downlink
 * AES-GCM keys from a base64 master key and rejects incomplete configuration. Outgoing packets
 * carry a 25-byte header that is authenticated as AAD, with a nonce built from a 4-byte prefix and
 * the sequence number, and may be cached for resending. Incoming datagrams are checked, decrypted
 * and passed through a 64-packet replay window before being handled by type: ready and clock sync,
 * audio with loss and jitter estimates, or resend requests. Ready-state changes reach the session
 * listener on the UI thread only while the owner's generation matches the session's.
 */
package cn.pelredex.nrl;

import android.os.SystemClock;
import android.util.Base64;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UdpVoiceClient {
  /**
   * Lets start and stop each take effect once per transition, even when called from several
   * threads.
   */
  public final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Serializes sendPacket so that taking a sequence number, encrypting and sending happen as one
   * step, keeping send order equal to sequence order.
   */
  public final Object sendLock = new Object();
  public final String host;
  public final UdpOwner owner;
  public final int port, clockRate, channel;

  public Thread rxThread, heartbeatThread;

  /**
   * Must decode to exactly 8 bytes; every received header's session field is compared against it.
   */
  public final byte[] sessionId;
  public final byte[] uplinkKey;
  public final byte[] downlinkKey;
  /**
   * Each nonce prefix must be 4 bytes; together with the 8-byte sequence field it fills the
   * 12-byte GCM nonce.
   */
  public final byte[] uplinkNoncePrefix;
  public final byte[] downlinkNoncePrefix;
  
  public static final byte[] MAGIC = new byte[] {'A', 'V'};

  /**
   * Read once into a local by each sender, so stop nulling the field mid-call cannot cause a
   * NullPointerException.
   */
  public volatile DatagramSocket socket;
  public volatile InetAddress remoteAddress;
  public volatile boolean ready;
  public volatile long lastReadyTime;
  /**
   * Local elapsed time minus the 8-byte value carried in a type 3 payload, clamped at zero.
   */
  public volatile long clockOffset;
  public volatile long lastHeartbeatTime;

  /**
   * Incremented only under sendLock; its low 32 bits form the uplink nonce counter and the header
   * sequence.
   */
  public volatile int sendSeq;
  /**
   * Holds sent datagrams by sequence number so resendPackets can replay them byte for byte.
   */
  public final LruMap packetCache = new LruMap(128, 0.75f, false, 0);
  public final Object cacheLock = new Object();
  /**
   * A null from either holder makes the caller drop the packet.
   */
  public final ThreadLocalCipher encryptCiphers = new ThreadLocalCipher();
  public final ThreadLocalCipher decryptCiphers = new ThreadLocalCipher();

  /**
   * Runs delayed resend requests; stop shuts it down with shutdownNow.
   */
  public final ScheduledExecutorService scheduler = 
      Executors.newSingleThreadScheduledExecutor(new AppThreadFactory(3));

  /**
   * Records accepted sequence numbers; the accept decision itself uses only highestSeq and
   * receivedMask.
   */
  public final LruMap seenSeqs = new LruMap(256, 0.75f, false, 1);
  /**
   * A value of -1 means no packet has been accepted yet.
   */
  public volatile int highestSeq = -1;

  /**
   * Bit i set means sequence highestSeq - i has been received.
   */
  public volatile long receivedMask;
  public volatile int reserved;
  /** elapsedRealtime of the last audio packet sent; a gap over 500 ms starts a new talk spurt. */
  public volatile long pendingTime;
  public volatile int skippedCount;
  public volatile int lateCount;

  /**
   * Exponentially smoothed absolute transit variation in milliseconds.
   */
  public volatile double jitter;
  public volatile long lastArrival = Long.MIN_VALUE;
  /**
   * Starts at 2 and is recomputed to a value from 6 to 10 from the second audio packet onward.
   */
  public volatile int jitterBufferDepth = 2;
  
  /**
   * Touched only on the audio receive path, to estimate lost frames.
   */
  public boolean timestampValid;
  public int lastTimestamp;
  public volatile boolean enabled = true;

  public UdpVoiceClient(String host, JSONObject payload, int clockRate, int jitterBufferDepth, int channel, UdpOwner owner) {
    this.host = host.trim();
    this.clockRate = clockRate;
    this.channel = channel;
    this.owner = owner;
    port = payload.optInt("port", 50115);
    byte[] sid;
    // A missing or malformed field decodes to an empty array, so the check below rejects it
    // instead of a decode error escaping.
    try { sid = Base64.decode(payload.optString("sessionId", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); } catch (Throwable t) { sid = new byte[0]; }
    sessionId = sid;
    byte[] master;
    try { master = Base64.decode(payload.optString("masterKey", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); } catch (Throwable t) { master = new byte[0]; }
    byte[] uplinkPrefix;
    try { uplinkPrefix = Base64.decode(payload.optString("uplinkNoncePrefix", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); } catch (Throwable t) { uplinkPrefix = new byte[0]; }
    uplinkNoncePrefix = uplinkPrefix;
    byte[] downlinkPrefix;
    try { downlinkPrefix = Base64.decode(payload.optString("downlinkNoncePrefix", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); } catch (Throwable t) { downlinkPrefix = new byte[0]; }
    downlinkNoncePrefix = downlinkPrefix;
    // Direction-specific AES keys are derived from the master key
    uplinkKey = hmacSha256("ARCH-UDP-V1-UP", master);
    downlinkKey = hmacSha256("ARCH-UDP-V1-DOWN", master);
    // Each 32-byte HMAC output serves as an AES-256 key.
    if (this.host.isEmpty() || port <= 0 || clockRate <= 0 || jitterBufferDepth <= 0 || sessionId.length != 8 || uplinkKey == null || downlinkKey == null || uplinkNoncePrefix.length != 4 || downlinkNoncePrefix.length != 4) {
      throw new IllegalArgumentException("invalid UDP voice configuration");
    }
  }

  /**
   * Uses the master key as the HMAC key and the ASCII label as the message; any failure returns
   * null.
   */
  public static byte[] hmacSha256(String label, byte[] master) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(master, "HmacSHA256"));
      return mac.doFinal(label.getBytes(StandardCharsets.US_ASCII));
    } catch (Throwable t) { return null; }
  }

  // Replay window over the last 64 sequence numbers; gaps of up to 24 trigger a resend request
  public final boolean acceptSequence(int seq) {
    final long WINDOW = 64;
    // The first packet seeds the window with only its own bit set.
    if (highestSeq < 0) {
      synchronized (seenSeqs) { seenSeqs.put(seq, Boolean.TRUE); }
      highestSeq = seq;
      receivedMask = 1L;
      return true;
    }
    if (seq == highestSeq) return false;
    if (seq < highestSeq) {
      int diff = highestSeq - seq;
      // Anything 64 or more behind is too old to track; for example, with highest 100, seq 90
      // checks bit 10 and is rejected if that bit is already set.
      if (diff >= WINDOW) return false;
      long bit = 1L << diff;
      if ((receivedMask & bit) != 0) return false;
      synchronized (seenSeqs) { seenSeqs.put(seq, Boolean.TRUE); }
      receivedMask |= bit;
      lateCount++;
      return true;
    }
    // Example: highest 100, seq 105 gives gap 5, adds 4 to skippedCount, asks for 101 to 104 after
    // 30 ms, and shifts the mask so bit 5 now marks 100.
    synchronized (seenSeqs) { seenSeqs.put(seq, Boolean.TRUE); }
    int gap = seq - highestSeq;
    if (gap > 1) {
      int retries = Math.min(gap - 1, 64);
      if (gap <= 24) {
        skippedCount += (gap - 1);
        ArrayList<Integer> missing = new ArrayList<>();
        for (int m = highestSeq + 1; m < seq; m++) missing.add(Integer.valueOf(m));
        scheduler.schedule(new RadioTask(this, missing, 17), 30, TimeUnit.MILLISECONDS);
      } else {
        skippedCount += Math.min(gap - 1, 64);
      }
    }
    // A jump of 64 or more leaves no earlier bits in range, so the mask restarts with only the new
    // packet.
    receivedMask = gap < 64 ? (receivedMask << gap) | 1L : 1L;
    highestSeq = seq;
    return true;
  }

  /**
   * Takes a decrypted type 4 payload, a JSON object whose array "n" lists sequence numbers. At
   * most the first 24 are resent, and numbers missing from the cache are skipped. Resent datagrams
   * keep their original sequence and nonce. Any exception abandons the remaining entries.
   */
  public final void resendPackets(byte[] body) {
    try {
      JSONArray arr = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("n");
      if (arr == null) return;
      DatagramSocket ds = socket;
      InetAddress ra = remoteAddress;
      if (ds == null || ra == null) return;
      for (int i = 0; i < arr.length() && i < 24; i++) {
        int seq = arr.optInt(i);
        byte[] datagram;
        synchronized (cacheLock) { datagram = (byte[]) packetCache.get(Integer.valueOf(seq)); }
        if (datagram != null) ds.send(new DatagramPacket(datagram, datagram.length, ra, port));
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Only the first length bytes of data are read; shorter or malformed input throws and is dropped
   * by the catch.
   */
  public final void onDatagram(int length, byte[] data) {
    try {
      // Header: magic(2) version(1) type(1) flags(1) session(8) seq(4) timestamp(4) source(4)
      ByteBuffer header = ByteBuffer.wrap(data, 0, 1 + 1 + 1 + 1 + 1 + 8 + 4 + 4 + 4).order(ByteOrder.BIG_ENDIAN);
      byte m0 = header.get(), m1 = header.get();
      if (m0 != MAGIC[0] || m1 != MAGIC[1]) return;
      int version = header.get() & 0xFF;
      if (version != 1) return;
      int type = header.get() & 0xFF, flags = header.get();
      byte[] sid = new byte[8]; header.get(sid);
      if (!Arrays.equals(sid, sessionId)) return;
      int seq = header.getInt(), timestamp = header.getInt(), sourceId = header.getInt();
      // The exact header bytes serve as AAD, so altering any header field makes the tag check in
      // doFinal throw.
      byte[] headerBytes = Arrays.copyOfRange(data, 0, 25);
      Cipher cipher = decryptCiphers.get();
      if (cipher == null) return;
      // The nonce is the downlink prefix followed by the sequence as an 8-byte big-endian value
      // whose upper four bytes are zero.
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(downlinkKey, "AES"), new GCMParameterSpec(128, ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put(downlinkNoncePrefix).putLong((long) seq & 0xFFFFFFFFL).array()));
      cipher.updateAAD(headerBytes);
      byte[] payload = cipher.doFinal(data, 25, length - 25);
      // Runs after authentication, so forged packets cannot move the replay window.
      if (!acceptSequence(seq)) return;
      switch (type) {
        case 3: {
          long now = SystemClock.elapsedRealtime();
          // Example: now 5000 and payload value 4800 give an offset of 200; a negative result
          // becomes 0.
          if (payload.length >= 8) clockOffset = Math.max(0L, now - ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).getLong());
          lastReadyTime = now;
          updateReadyState("UDP connected", true);
          return;
        }
        case 1: {
          // Bit 0 of flags marks a new talk spurt, which resets the timestamp baseline instead of
          // counting loss.
          boolean markerBit = (flags & 1) != 0;
          // Estimate frames lost between consecutive packets (480 samples per frame)
          int lost = 0;
          if (!markerBit && timestampValid) {
            int delta = timestamp - lastTimestamp;
            // Example: delta 1440 spans three frames, so two are counted lost. A delta of 3840 or
            // more moves the baseline without counting loss, and a non-positive delta from
            // reordering leaves it unchanged.
            if (delta > 0 && delta < 3840) {
              lost = Math.max(0, delta / 480 - 1);
              lastTimestamp = timestamp;
            } else if (delta > 0) lastTimestamp = timestamp;
          } else {
            lastTimestamp = timestamp;
            timestampValid = true;
          }
          // Audio is delivered only while the owner's generation still equals the session's
          // connectGeneration.
          if (owner != null && owner.generation == owner.session.connectGeneration && payload != null) {
            DuplexVoiceSession.enqueueAudio(owner.session, sourceId, null, payload, timestamp, markerBit, lost);
          }
          // Local arrival time minus media time in ms, with the timestamp read as unsigned; at
          // clockRate 48000, timestamp 96000 is 2000 ms. Differences between successive values
          // measure transit variation.
          long arrival = SystemClock.elapsedRealtime() - (((long) timestamp & 0xFFFFFFFFL) * 1000L / clockRate);
          if (lastArrival != Long.MIN_VALUE) {
            double deviation = Math.abs((double) (arrival - lastArrival));
            // A zero jitter is seeded directly from the deviation; otherwise the new sample is
            // weighted 1/8.
            jitter = jitter != 0 ? jitter * 0.875 + deviation * 0.125 : deviation;
            // Example: jitter 45 gives 6 + ceil(2.25) = 9; jitter 100 would give 11, capped at 10.
            jitterBufferDepth = Math.max(6, Math.min(10, 6 + (int) Math.ceil(jitter / (double) 20)));
          }
          lastArrival = arrival;
          return;
        }
        case 4: resendPackets(payload); return;
        default: return;
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Returns false when no socket or address is set, or when encryption or sending fails.
   */
  public final boolean sendPacket(int type, int timestamp, int sourceId, byte[] payload, int extraFlags, boolean shouldCache) {
    synchronized (sendLock) {
      DatagramSocket ds = socket;
      InetAddress ra = remoteAddress;
      if (ds == null || ra == null || sessionId.length != 8) return false;
      // The sequence number is used up even if encryption or sending fails below.
      int seq = sendSeq++;
      byte[] header = new byte[1 + 1 + 1 + 1 + 1 + 8 + 4 + 4 + 4];
      ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN).put(MAGIC).put((byte) 1).put((byte) type).put((byte) extraFlags).put(sessionId).putInt(seq).putInt(timestamp).putInt(sourceId);
      try {
        Cipher cipher = encryptCiphers.get();
        if (cipher == null) return false;
        // The nonce mirrors the downlink layout, using the uplink prefix and this packet's
        // sequence.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(uplinkKey, "AES"), new GCMParameterSpec(128, ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put(uplinkNoncePrefix).putLong((long) seq & 0xFFFFFFFFL).array()));
        cipher.updateAAD(header);
        // A null payload is sent as an empty plaintext, producing only the 16-byte tag.
        byte[] encrypted = cipher.doFinal(payload != null ? payload : new byte[0]);
        byte[] datagram = new byte[header.length + encrypted.length];
        System.arraycopy(header, 0, datagram, 0, header.length);
        System.arraycopy(encrypted, 0, datagram, header.length, encrypted.length);
        ds.send(new DatagramPacket(datagram, datagram.length, ra, port));
        // Caching happens only after a successful send, so resend requests never replay a packet
        // that was never sent.
        if (shouldCache) synchronized (cacheLock) { packetCache.put(Integer.valueOf(seq), datagram); }
        return true;
      } catch (Throwable t) {
        updateReadyState("UDP send failed", false);
        return false;
      }
    }
  }

  public final void updateReadyState(String warningText, boolean state) {
    // Repeated true calls are ignored, but every false call repeats the notification and log
    // entry.
    if (ready == state && state) return;
    ready = state;
    if (state) lastReadyTime = SystemClock.elapsedRealtime();
    // A stale owner whose generation no longer matches updates ready but notifies no one.
    if (owner != null && owner.generation == owner.session.connectGeneration) {
      if (owner.session.listener != null) {
        RadioActions listener = owner.session.listener;
        MainActivity.runOnUi(listener.activity, new VoiceTransportTask(listener, state, 0));
      }
      owner.session.logNet(state ? "UDP voice ready" : "UDP fallback: ".concat(warningText));
    }
  }

  public final void start() {
    // Only the caller that flips running from false to true creates the threads.
    if (!running.compareAndSet(false, true)) return;
    rxThread = new Thread(new UdpTask(this, 0), "arch-udp-rx");
    heartbeatThread = new Thread(new UdpTask(this, 1), "arch-udp-heartbeat");
    rxThread.start();
    heartbeatThread.start();
  }

  public final void stop() {
    // Only the first caller after a start performs teardown.
    if (!running.getAndSet(false)) return;
    ready = false;
    DatagramSocket ds = socket;
    socket = null;
    // Closing the socket makes a blocked receive throw, which interrupting the thread alone would
    // not do.
    if (ds != null) { try { ds.close(); } catch (Throwable ignored) {} }
    if (rxThread != null) rxThread.interrupt();
    if (heartbeatThread != null) heartbeatThread.interrupt();
    // Also cancels any resend requests still waiting to run.
    scheduler.shutdownNow();
    synchronized (seenSeqs) { seenSeqs.clear(); }
    synchronized (cacheLock) { packetCache.clear(); }
  }
}
