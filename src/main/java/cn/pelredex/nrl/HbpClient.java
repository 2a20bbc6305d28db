/*
 * Keeps one HomeBrew UDP session to a master and carries DMR voice in both directions. connect
 * opens the socket and starts three worker threads, each given this client and an index 0, 1 or 2.
 * Every outgoing packet is built as a byte array and passed through enqueue into sendQueue.
 * handlePacket takes each received datagram: it moves the login handshake forward on each RPTACK
 * reply, reacts to refusal and close, and filters DMRD voice before passing calls and frames to
 * the listener. A static registry keeps at most one running client per host:port, and a
 * transmission runs startTransmit, then repeated sendVoiceFrame calls, then endTransmit.
 */
package cn.pelredex.nrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * HomeBrew 协议 (HBP) UDP 客户端
 *
 * <p>封装一条到 HomeBrew 主站的 UDP 连接，管理登录握手、通话组附着、语音收发。
 *
 * <p>发送、接收、心跳分别由三个工作线程（hbp-tx / hbp-rx / hbp-hb）完成。
 */
public final class HbpClient {

    // ==================== 注册表（同一主站地址只保留一条连接） ====================

    public static final HashMap<String, HbpClient> registry = new HashMap<String, HbpClient>();
    /**
     * Guards every read and write of registry, because the HashMap itself is not synchronized.
     */
    public static final Object registryLock = new Object();

    // ==================== HBP 协议标签 ====================

    public static final byte[] TAG_LOGIN       = {(byte)0x52, (byte)0x50, (byte)0x54, (byte)0x4C}; // RPTL
    public static final byte[] TAG_PASSWORD    = {(byte)0x52, (byte)0x50, (byte)0x54, (byte)0x4B}; // RPTK
    public static final byte[] TAG_CONFIG      = {(byte)0x52, (byte)0x50, (byte)0x54, (byte)0x43}; // RPTC
    public static final byte[] TAG_OPTIONS     = {(byte)0x52, (byte)0x50, (byte)0x54, (byte)0x4F}; // RPTO
    public static final byte[] TAG_PING        = {(byte)0x52, (byte)0x50, (byte)0x54, (byte)0x50, (byte)0x49, (byte)0x4E, (byte)0x47}; // RPTPING
    public static final byte[] TAG_CLOSE       = {(byte)0x52, (byte)0x50, (byte)0x54, (byte)0x43, (byte)0x4C}; // RPTCL

    // ==================== 状态与回调 ====================

    /** 状态码：IDLE=0, CONNECTING=1, CONNECTED=2, FAILED=3 */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 3;

    /**
     * Written only through setState. handlePacket moves the handshake forward only while this is
     * STATE_CONNECTING.
     */
    public volatile int state = STATE_IDLE;
    public final ProtocolListener listener;

    // ==================== Socket 与线程 ====================

    public DatagramSocket socket;
    public volatile InetAddress address; // 首次需要时解析，之后复用
    public Thread txThread;
    public Thread rxThread;
    public Thread hbThread;
    /**
     * Capped at 512 entries by enqueue rather than by the queue itself, which is unbounded.
     */
    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Set true by connect and false by shutdown and disconnect. While it is false, enqueue refuses
     * every packet.
     */
    public volatile boolean running = false;

    // ==================== 登录与序列 ====================

    public int sequence = 0;
    /**
     * These four random bytes are copied into bytes 16..19 of every outgoing DMRD packet, so they
     * serve as the outgoing stream ID. startTransmit and sendAttachHeader draw new ones.
     */
    public final byte[] nonce = new byte[4];
    public int streamSeq = 0; // 语音超帧内的帧序号（0..5）

    // ==================== 收包去重缓存 ====================

    public int lastSrcId = 0;
    public int lastDstId = 0;
    /**
     * Stream ID of the incoming call being followed, where 0 means none. While it is 0, an end
     * frame with any stream ID is accepted. handlePacket has a local of the same name, hence
     * this.streamId there.
     */
    public int streamId = 0;
    public int lastSessionId = 0;
    /**
     * Starts at -1, outside the 0..255 range of a frame sequence byte, so the first voice frame
     * can never match as a duplicate.
     */
    public int lastFrameSeq = -1;
    public long lastFrameTime = 0;

    /** 在此时刻之前忽略源为本机 ID 的回流语音。 */
    public volatile long ignoreUntil = 0;

    // ==================== 流状态追踪 ====================

    public long streamStart = 0;
    public long lastActivity = 0;
    public int talkerId = 0;
    public int lastFrame = -1;
    public long lastTalkerTime = 0;
    /**
     * These talker fields are read only when extended is true.
     */
    public boolean talkerLocked = false;
    public long lastAckTime = 0;
    public long lastConnectTime = 0;

    // ==================== DMR 流状态 ====================

    public int prevSrcId = 0;
    public int prevDstId = 0;
    public int prevStreamId = 0;
    public long prevPacketTime = 0;

    // ==================== 计数与探测 ====================

    public long packetCount = 0;
    public long ignoredCount = 0;

    public long lastSendTime = 0;

    public int lastRemoteId = 0;
    public volatile long lastPongTime = 0;
    public volatile boolean closing = false;
    /**
     * True from startTransmit until endTransmit. While it is set, every received packet from
     * radioId is dropped, whatever ignoreUntil holds.
     */
    public volatile boolean probing = false;
    public long dropCount = 0;
    public long lastDropLogTime = 0;

    /**
     * Handshake progress flags. connect resets both so a reused object starts login again from the
     * password step.
     */
    public boolean loginSent = false;
    public boolean configSent = false;

    // ==================== 配置 ====================

    public final String host;
    public final int port;
    public final int peerId;
    public final int radioId;
    /** 当前通话组 ID（运行时可切换）。 */
    public volatile int talkGroup;
    public final int altTalkGroup;
    /** HBP 时隙 1 或 2（1 = bit7=0，2 = bit7=1）。可变（运行时 TS1↔TS2 开关）。 */
    public volatile int slot;
    /** 色码，传给头帧构造（运行时不变） */
    public final int colourCode;
    public final String callsign;
    public final String password;
    public final String options;
    public final boolean extended;

    // ==================== 构造 ====================

    public HbpClient(String host, int port, int peerId, int radioId,
                     int talkGroup, int altTalkGroup, int slot, int colourCode,
                     String callsign, String password, String options,
                     boolean extended, ProtocolListener listener) {
        this.host = host;
        this.port = port;
        this.peerId = peerId;
        this.radioId = radioId;
        this.talkGroup = talkGroup;
        this.altTalkGroup = altTalkGroup;
        this.slot = slot;
        this.colourCode = colourCode;
        this.callsign = callsign;
        this.password = password;
        // A null options becomes empty so that handlePacket can call options.length() without a
        // check.
        this.options = options != null ? options : "";
        this.extended = extended;
        this.listener = listener;
        // Seeds an initial stream ID, so packets sent before any startTransmit, such as those from
        // sendHeader, still carry one.
        new Random().nextBytes(nonce);
        this.sequence = 0;
    }

    // ==================== 公共 API ====================

    /** 打开连接（异步），监听器收到状态变化回调。 */
    public void connect() {
        synchronized (this) {
            // Returns early when this client already runs with an open socket. The lock covers
            // only this check.
            if (running && socket != null && !socket.isClosed()) return;
        }
        // 全局注册表：同 host:port 的新连接优先，关闭旧的
        synchronized (registryLock) {
            String key = host + ":" + port;
            HbpClient old = registry.get(key);
            // The older running client for the same address is shut down here, while registryLock
            // is held. Its shutdown can wait up to 350 ms per worker thread.
            if (old != null && old != this && old.running) {
                old.closing = true;
                old.shutdown();
            }
            registry.put(key, this);
        }

        closing = false;
        loginSent = false;
        configSent = false;
        // running must be true before the threads start, or enqueue would reject the handshake
        // packets.
        running = true;
        lastConnectTime = System.currentTimeMillis();
        lastPongTime = System.currentTimeMillis();

        try {
            socket = new DatagramSocket();
            // 放大 UDP 收发缓冲；失败不致命，忽略即可。
            try {
                socket.setReceiveBufferSize(512 * 1024);
                socket.setSendBufferSize(256 * 1024);
            } catch (Throwable ignore) {
            }
            // A blocking receive on this socket then throws SocketTimeoutException after at most
            // 500 ms instead of waiting forever.
            socket.setSoTimeout(500);
        } catch (Exception e) {
            // If socket setup fails, no thread has been started, so undoing the registry entry and
            // the running flag is enough.
            removeFromRegistry();
            running = false;
            setState(STATE_FAILED, "网络错误: " + e.getMessage());
            return;
        }
        txThread = new Thread(new NetworkWorker(this, 0), "hbp-tx");
        txThread.start();
        rxThread = new Thread(new NetworkWorker(this, 1), "hbp-rx");
        rxThread.start();
        hbThread = new Thread(new NetworkWorker(this, 2), "hbp-hb");
        hbThread.start();
        setState(STATE_CONNECTING, "登录中…");
    }

    /**
     * 关闭连接：已连接时直接发送 RPTCL 通知主站，随后关闭 socket、清空发送队列，
     * 中断并等待工作线程退出，最后从注册表移除并报告空闲状态。
     */
    public void shutdown() {
        closing = true;
        probing = false;
        try {
            // RPTCL is sent only while logged in, and it is sent synchronously because the socket
            // is closed right after.
            if (state == STATE_CONNECTED && running && socket != null && !socket.isClosed()) {
                // 直接写 send 而非走 TX 队列——socket.close() 前执行
                if (address == null) address = InetAddress.getByName(host);
                byte[] pkt = concat(TAG_CLOSE, intToBytes(peerId));
                socket.send(new DatagramPacket(pkt, pkt.length, address, port));
            }
        } catch (Exception ignored) {}
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {}
        // Queued packets are discarded so a later connect on this object does not send stale data.
        sendQueue.clear();
        if (txThread != null) txThread.interrupt();
        if (rxThread != null) rxThread.interrupt();
        if (hbThread != null) hbThread.interrupt();
        // 等线程退出，避免下次 connect() 复用本对象时旧线程与新 socket 竞争。
        joinThread(txThread);
        joinThread(rxThread);
        joinThread(hbThread);
        txThread = null;
        rxThread = null;
        hbThread = null;
        // This removes the entry only if it still maps to this object, so a newer client for the
        // same address keeps its entry.
        removeFromRegistry();
        setState(STATE_IDLE, "已断开");
    }

    /**
     * 运行时切换通话组与时隙；已连接时先发送 RPTO 附着选项，发送失败则断开。
     */
    public void setTalkgroup(int tg, int slot) {
        // A talk group of zero or below is ignored. Any slot value other than 2 is treated as 1.
        if (tg <= 0) return;
        int s = (slot == 2) ? 2 : 1;
        if (state == STATE_CONNECTED) {
            // For example, tg=1234 with slot 2 produces the attach text "TS2=1234;".
            String attach = (s == 2) ? ("TS2=" + tg + ";") : ("TS1=" + tg + ";");
            if (!enqueue(concat(concat(TAG_OPTIONS, intToBytes(peerId)), attach.getBytes(StandardCharsets.UTF_8)))) {
                disconnect("通话组附着发送失败");
                return;
            }
            logMessage("发送通话组附着: " + attach);
        }
        // The fields change only after the attach packet is queued, or directly when not
        // connected. If queuing fails, the old group and slot stay in place.
        this.talkGroup = tg;
        this.slot = s;
    }

    /** 是否已登录成功。 */
    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /** 因错误断开：关闭 socket、中断工作线程并报告失败状态（不发送断开包）。 */
    public void disconnect(String reason) {
        // Does nothing during shutdown or when already stopped, so repeated errors report failure
        // only once. Unlike shutdown, it sends no RPTCL, does not clear sendQueue and does not
        // wait for threads.
        if (closing || !running) return;
        probing = false;
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {}
        if (txThread != null) txThread.interrupt();
        if (rxThread != null) rxThread.interrupt();
        if (hbThread != null) hbThread.interrupt();
        removeFromRegistry();
        setState(STATE_FAILED, reason);
    }

    // ==================== 发送语音 ====================

    /** 开始发射：换新流 ID，发送语音头；发送失败则撤销回流过滤。 */
    public void startTransmit() {
        streamSeq = 0;
        probing = true;
        // New random bytes give the new call its own stream ID. ignoreUntil covers echoes for 1 s
        // even if probing is cleared early.
        new Random().nextBytes(nonce);
        ignoreUntil = System.currentTimeMillis() + 1000;
        sequence = 0;
        // handlePacket's own parsing reads 0x21 as call type 2, frame type 1, a header. On slot 2,
        // sendPacket turns it into 0xA1.
        if (!sendPacket(DmrLcBurst.build(false, radioId, talkGroup, colourCode), 0x21, talkGroup)) {
            // If the header could not be queued, the echo filter is undone so incoming audio is
            // not suppressed.
            probing = false;
            ignoreUntil = 0;
        }
    }

    /** 结束发射：发送结束帧，之后 2s 内继续忽略本机回流。 */
    public void endTransmit() {
        probing = false;
        ignoreUntil = System.currentTimeMillis() + 2000;
        // Flags 0x22 parse as call type 2, frame type 2, an end frame. streamSeq is not reset
        // here; startTransmit resets it.
        sendPacket(DmrLcBurst.build(true, radioId, talkGroup, colourCode), 0x22, talkGroup);
    }

    /** 已连接时以新流 ID 向指定目标发送一次附着语音头。 */
    public boolean sendAttachHeader(int dst) {
        if (state == STATE_CONNECTED && dst > 0) {
            // The header is addressed to dst but talkGroup is left unchanged. A fresh stream ID
            // and a 2 s echo window come with it.
            new Random().nextBytes(nonce);
            ignoreUntil = System.currentTimeMillis() + 2000;
            sequence = 0;
            boolean sent = sendPacket(DmrLcBurst.build(false, radioId, dst, colourCode), 0x21, dst);
            logMessage("发送附着头 dst=" + dst + " flags=" + (slot == 2 ? "0xA1" : "0x21")
                    + " peer=" + peerId + " sent=" + sent);
            return sent;
        }
        return false;
    }

    /** 发送一帧 27 字节语音：展开为 33 字节载荷（中间留出同步区），超帧内 6 帧循环编号。 */
    public void sendVoiceFrame(byte[] frame) {
        // Input shorter than 27 bytes is ignored without any error.
        if (frame != null && frame.length >= 27) {
            byte[] ambe = new byte[33];
            System.arraycopy(frame, 0, ambe, 0, 13);
            // Frame byte 13 is split: its high nibble goes to payload byte 13 and its low nibble
            // to byte 19. Bytes 14..18 stay zero, and handlePacket reverses this layout on
            // receive.
            ambe[13] = (byte) (frame[13] & 0xF0);
            ambe[19] = (byte) (frame[13] & 0x0F);
            System.arraycopy(frame, 14, ambe, 20, 13);
            int seq = streamSeq;
            // Position 0 in the superframe is sent with flags 0x10 (call type 1, frame type 0).
            // Positions 1..5 are sent with flags equal to the position, for example 3 gives 0x03.
            if (sendPacket(ambe, seq == 0 ? 0x10 : seq & 0x0F, talkGroup)) {
                // The position advances only when the packet was queued, so after a failed enqueue
                // the next frame reuses the same position.
                streamSeq = (streamSeq + 1) % 6;
            }
        }
    }

    // ==================== 包分发 ====================

    public void handlePacket(byte[] data) {
        // ---- RPTACK 服务器登录确认 ----
        if (data.length >= 6 && data[0] == (byte)0x52 && data[1] == (byte)0x50
                && data[2] == (byte)0x54 && data[3] == (byte)0x41
                && data[4] == (byte)0x43 && data[5] == (byte)0x4B) {
            // During the first handshake step, an RPTACK reply without its four salt bytes (6..9)
            // is logged and ignored.
            if (state == STATE_CONNECTING && !loginSent && data.length < 10) {
                logMessage("登录应答缺少盐值");
                return;
            } else if (state == STATE_CONNECTING && !loginSent) {
                byte[] salt = {data[6], data[7], data[8], data[9]};
                // If SHA-256 over salt+password fails, the 32 zero bytes are sent instead.
                byte[] sha = new byte[32];
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(salt);
                    md.update(password.getBytes("UTF-8"));
                    sha = md.digest();
                } catch (Exception e) {
                    // 失败时保留零字节兜底
                }
                // RPTK is 4 tag bytes + 4 peerId bytes + 32 hash bytes = 40 bytes.
                byte[] hello = concat(concat(TAG_PASSWORD, intToBytes(peerId)), sha);
                enqueue(hello);
                loginSent = true;
                logMessage("发送登录应答");
            } else if (state == STATE_CONNECTING && !configSent) {
                byte[] hdr = concat(TAG_CONFIG, intToBytes(peerId));
                // RPTC 配置体定长 294 字节
                byte[] body = new byte[294];
                int p = 0;
                putField(body, p, 8, callsign);         p += 8;
                long rxFreq = 438012500L, txFreq = 438012500L;
                // The frequencies are written as nine zero-padded decimal digits.
                putField(body, p, 9, String.format(Locale.US, "%09d", rxFreq)); p += 9;
                putField(body, p, 9, String.format(Locale.US, "%09d", txFreq)); p += 9;
                putField(body, p, 2, "01");             p += 2;
                putField(body, p, 2, "01");             p += 2;
                putField(body, p, 8, "0.000000");       p += 8;  // latitude
                // longitude：右对齐，左侧补空格
                byte[] lon = new byte[9];
                // The 8-byte text gives lonPad = 1, so the field becomes " 0.000000".
                byte[] lonRaw = "0.000000".getBytes();
                int lonLen = Math.min(lonRaw.length, 9);
                int lonPad = 9 - lonLen;
                System.arraycopy(lonRaw, 0, lon, lonPad, lonLen);
                for (int i = 0; i < lonPad; i++) lon[i] = (byte) ' ';
                System.arraycopy(lon, 0, body, p, 9);  p += 9;
                putField(body, p, 3, "000");            p += 3;
                putField(body, p, 20, "");              p += 20;
                putField(body, p, 19, "");              p += 19;
                body[p++] = (byte) '4';
                putField(body, p, 124, "https://repeater.example"); p += 124; // URL
                putField(body, p, 40, "20260911");      p += 40;
                putField(body, p, 40, "MMDVM");
                byte[] config = concat(hdr, body);
                enqueue(config);
                configSent = true;
                logMessage("发送配置");
            } else if (state == STATE_CONNECTING) {
                // With empty options, no RPTO is sent and the client moves straight to CONNECTED.
                if (options.length() > 0) {
                    byte[] opt = concat(concat(TAG_OPTIONS, intToBytes(peerId)),
                        options.getBytes(StandardCharsets.UTF_8));
                    enqueue(opt);
                }
                setState(STATE_CONNECTED, "已连接");
                logMessage("登录成功");
            }
            return;
        }

        // ---- MSTNAK 拒绝 ----
        if (data.length >= 6 && data[0] == (byte)0x4D && data[1] == (byte)0x53
                && data[2] == (byte)0x54 && data[3] == (byte)0x4E
                && data[4] == (byte)0x41 && data[5] == (byte)0x4B) {
            // A refusal fails the session through disconnect, so no RPTCL is sent.
            disconnect("BM/Master 拒绝登录");
            return;
        }
        // ---- 关闭 MSTCL / 应答 MSTPONG ----
        if (data.length >= 5 && data[0] == (byte)0x4D && data[1] == (byte)0x53
                && data[2] == (byte)0x54 && data[3] == (byte)0x43 && data[4] == (byte)0x4C) {
            disconnect("主站关闭连接"); return;
        }
        // Pong replies are consumed with no state change here.
        if (data.length >= 7 && data[0] == (byte)0x4D && data[1] == (byte)0x53
                && data[2] == (byte)0x54 && data[3] == (byte)0x50
                && data[4] == (byte)0x4F && data[5] == (byte)0x4E
                && data[6] == (byte)0x47) { return; }

        // ---- DMRD 语音包 ----
        // 结构：[0-3] "DMRD" [4] seq [5-7] src [8-10] dst [11-14] peer [15] flags [16-19] streamId [20-52] 音频
        if (data.length >= 53 && data[0] == (byte)0x44 && data[1] == (byte)0x4D
                && data[2] == (byte)0x52 && data[3] == (byte)0x44) {
            // Source and destination are 24-bit big-endian values, and the stream ID is 32-bit.
            int src = ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
            int dst = ((data[8] & 0xFF) << 16) | ((data[9] & 0xFF) << 8) | (data[10] & 0xFF);
            int streamId = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16) | ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
            // flags is sign-extended for bytes of 0x80 and above, but the masks still isolate the
            // fields. For example, 0xA1 gives -95, and (-95>>4)&3 = 2 while -95&0x0F = 1.
            int flags = data[15];
            int frameType = flags & 0x0F;
            int callType = (flags >> 4) & 0x03;
            packetCount++;
            // This is recorded before any filtering, so it reflects every voice packet, including
            // echoes and other groups.
            lastRemoteId = dst;
            // 本机发出的语音会被主站回流，发射期间及结束后短时内过滤掉
            if (src == radioId && (probing || System.currentTimeMillis() <= ignoreUntil)) {
                return;
            }
            // 目标组过滤：只接收当前激活组或备选组的包
            if (dst != talkGroup && dst != altTalkGroup) {
                ignoredCount++;
                return;
            }

            // --- 结束帧：结算通话时长并复位流状态 ---
            if (callType == 2 && frameType == 2) {
                // While a call is active, the end frame must also match the recorded source and
                // destination. Otherwise it is ignored and the call stays open.
                if (this.streamId == 0 || streamId == this.streamId) {
                    if (streamStart != 0) {
                        if (src != lastSrcId || dst != lastDstId) return;
                    }
                    // In extended mode, the talker lock is released only when it is not held or
                    // belongs to this stream.
                    if (extended && (!talkerLocked || streamId == talkerId)) { talkerLocked = false; lastFrame = -1; lastTalkerTime = 0; }
                    // The duration is rounded down to whole seconds: 4.9 s gives 4. It is 0 when
                    // no start was seen.
                    int duration = streamStart != 0 ? (int)((System.currentTimeMillis() - streamStart) / 1000) : 0;
                    streamStart = 0; lastActivity = 0; prevPacketTime = 0;
                    this.streamId = 0; lastSessionId = 0; lastFrameSeq = -1; lastFrameTime = 0;
                    if (listener != null) {
                        listener.onCallEnd(src, dst, duration);
                    }
                }
                return;
            }

            // --- 语音头帧：判定是否新流 ---
            if (callType == 2 && frameType == 1) {
                long now = System.currentTimeMillis();
                // A repeated header within 1 s with the same src, dst and stream only refreshes
                // timestamps and does not call onCallStart again.
                boolean isNewStream = (streamStart == 0 || src != prevSrcId || dst != prevDstId
                        || streamId != prevStreamId || (now - prevPacketTime) > 1000);
                lastSrcId = src; lastDstId = dst;
                streamStart = now; lastActivity = now;
                prevSrcId = src; prevDstId = dst; prevStreamId = streamId; prevPacketTime = now;
                // The followed stream ID changes only for a new stream, so a repeated header
                // leaves it alone.
                if (isNewStream) this.streamId = streamId;
                if (isNewStream && listener != null) listener.onCallStart(src, dst);
                return;
            }

            // --- 语音帧分发 ---
            if ((callType == 0 || callType == 1) && data.length >= 53) {
                // 未收到头帧时由首个语音帧开启新流
                if (streamStart == 0) {
                    lastSrcId = src; lastDstId = dst; this.streamId = streamId;
                    streamStart = System.currentTimeMillis();
                    if (listener != null) listener.onCallStart(src, dst);
                }

                int frameSeq = data[4] & 0xFF;
                long now = System.currentTimeMillis();
                // 去重：同 session+seq 在 1.5s 内视为重复跳过
                if (streamId == lastSessionId && frameSeq == lastFrameSeq && (now - lastFrameTime) < 1500) return;
                lastSessionId = streamId; lastFrameSeq = frameSeq; lastFrameTime = now;

                if (extended) {
                    // 扩展模式：同一时刻只跟随一个说话人，2s 无帧后释放
                    if (!talkerLocked || now - lastTalkerTime > 2000) { talkerLocked = true; talkerId = streamId; lastFrame = -1; }
                    if (streamId != talkerId) return;
                    lastTalkerTime = now;
                    if (frameSeq == lastFrame) return;
                    lastFrame = frameSeq;
                }
                lastActivity = now;

                byte[] vd;
                // Extended mode passes all 33 payload bytes. Otherwise 27 bytes are rebuilt, the
                // inverse of sendVoiceFrame: data[33] and data[39] are payload bytes 13 and 19.
                if (extended) {
                    vd = new byte[33];
                    System.arraycopy(data, 20, vd, 0, 33);
                } else {
                    vd = new byte[27];
                    System.arraycopy(data, 20, vd, 0, 13);
                    // 跳过中间同步区，把两侧的半字节拼进 vd[13]
                    vd[13] = (byte) ((data[33] & 0xF0) | (data[39] & 0x0F));
                    System.arraycopy(data, 40, vd, 14, 13);
                }
                if (listener != null) {
                    // Listener exceptions are caught and logged so they do not reach the caller of
                    // handlePacket.
                    try {
                        listener.onVoiceFrame(vd);
                    } catch (Exception e) {
                        logMessage("解码播放异常: " + e.getClass().getSimpleName()
                                + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                    }
                }
            }
        }
    }

    // ==================== 状态通知 ====================

    public void setState(int s, String msg) {
        // The state is stored before the callback, so isConnected inside the callback already sees
        // the new value.
        state = s;
        ProtocolListener l = listener;
        if (l != null) l.onStateChanged(s, msg);
    }

    public void logMessage(String msg) {
        ProtocolListener l = listener;
        if (l != null) l.onLog(msg);
    }

    // ==================== 协议辅助 ====================

    /** 入队发送（由 TX 线程统一消费）。返回是否入队成功。 */
    public boolean enqueue(byte[] data) {
        if (!running) return false;
        // At 512 queued packets, new ones are dropped. The drop log is limited to one line per 2
        // s, while dropCount still counts every drop.
        if (sendQueue.size() >= 512) {
            dropCount++;
            long now = System.currentTimeMillis();
            if (now - lastDropLogTime >= 2000) {
                lastDropLogTime = now;
                logMessage("发送队列已满，丢弃=" + dropCount + "（限频日志）");
            }
            return false;
        }
        boolean ok = sendQueue.offer(data);
        if (!ok) {
            dropCount++;
            logMessage("发送队列拒绝报文，累计丢弃=" + dropCount);
        }
        return ok;
    }

    public boolean sendPacket(byte[] ambe, int flags, int dst) {
        // 时隙 2 时置 bit7
        int hdrFlags = (slot == 2) ? (flags | 0x80) : flags;
        // The 55-byte layout mirrors the receive layout: 20 header bytes, 33 payload bytes from
        // ambe, then two zero bytes. ambe must hold at least 33 bytes or the copy throws.
        byte[] pkt = new byte[55];
        pkt[0] = (byte)'D'; pkt[1] = (byte)'M'; pkt[2] = (byte)'R'; pkt[3] = (byte)'D';
        // The sequence wraps every 256 packets because of the byte cast.
        pkt[4] = (byte)(sequence++ & 0xFF);
        pkt[5] = (byte)(radioId >> 16); pkt[6] = (byte)(radioId >> 8); pkt[7] = (byte)radioId;
        pkt[8] = (byte)(dst >> 16); pkt[9] = (byte)(dst >> 8); pkt[10] = (byte)dst;
        byte[] pid = intToBytes(peerId);
        System.arraycopy(pid, 0, pkt, 11, 4);
        pkt[15] = (byte)hdrFlags;
        System.arraycopy(nonce, 0, pkt, 16, 4);
        System.arraycopy(ambe, 0, pkt, 20, 33);
        pkt[53] = 0; pkt[54] = 0;
        return enqueue(pkt);
    }

    public void sendHeader(int dst) {
        byte[] hdr = DmrLcBurst.build(false, radioId, dst, colourCode);
        // Three headers with flags 0x61 (call type 2, frame type 1) are followed by one end frame
        // (frame type 2). Unlike startTransmit, this sets neither probing nor ignoreUntil, and it
        // keeps the current stream ID.
        int hdrFlags = (slot == 2) ? 0xE1 : 0x61;
        for (int i = 0; i < 3; i++) sendPacket(hdr, hdrFlags, dst);
        byte[] eotPkt = DmrLcBurst.build(true, radioId, dst, colourCode);
        sendPacket(eotPkt, (slot == 2) ? 0xE2 : 0x62, dst);
    }

    // ==================== 包构造 ====================

    /** 注册表清除——仅当注册表中是自己时才清除 */
    public void removeFromRegistry() {
        synchronized (registryLock) {
            String key = host + ":" + port;
            HbpClient cur = registry.get(key);
            // Only this object's own entry is removed, so a newer client for the same key keeps
            // its entry.
            if (cur == this) registry.remove(key);
        }
    }

    /** 等待线程退出，最多 350ms；不等待当前线程自身。 */
    public static void joinThread(Thread t) {
        // Each join waits at most 350 ms, so shutdown waits up to about 1.05 s for three threads.
        // A thread joining itself would simply wait out the timeout.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(350);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** 拼接两个字节数组 */
    public static byte[] concat(byte[] a, byte[] b) {
        // The result length is the sum of both lengths, for example TAG_CLOSE (5) + peerId (4) = 9
        // bytes.
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] intToBytes(int v) {
        // Big-endian order: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[]{(byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v};
    }

    /** HBP 定长字段赋值：左对齐，超长截断，不足补空格。 */
    private static void putField(byte[] dst, int off, int width, String value) {
        // This relies on padBytes returning exactly width bytes.
        System.arraycopy(padBytes(width, value), 0, dst, off, width);
    }

    public static byte[] padBytes(int w, String value) {
        byte[] buf = new byte[w];
        // getBytes() uses the platform default charset, so non-ASCII text may take more bytes than
        // characters.
        byte[] raw = value.getBytes();
        System.arraycopy(raw, 0, buf, 0, Math.min(raw.length, w));
        // Padding starts at raw.length, so text longer than w is truncated and gets no padding;
        // for example "AB" with w=4 gives "AB  ".
        for (int i = raw.length; i < w; i++) buf[i] = (byte) ' ';
        return buf;
    }
}
