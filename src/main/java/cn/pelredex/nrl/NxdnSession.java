package cn.pelredex.nrl;

import com.z3.dmr.net.vocoder.Md380Vocoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * NXDN reflector session: polls "NXDNP" + callsign + TG every second (NxdnWorker 1), receives
 * "NXDND" frames of its TG (NxdnWorker 0) whose 7-byte voice frames are decoded four at a time
 * into 20 ms PCM entries, played on the 20 ms tick (NxdnWorker 2). Card state goes to MainActivity.
 */
public final class NxdnSession {
    public final Object lock = new Object();
    public final ArrayDeque<short[]> pendingSamples = new ArrayDeque<>();
    /** Voice frames received but not yet decoded (a frame whose half carries FACCH brings only two). */
    public final ArrayDeque<byte[]> bufferedFrames = new ArrayDeque<>();
    public final RadioActions actions;
    public final String host;
    public final int port;
    public final String callsign;
    public final int tg;
    public volatile boolean running, paused, forceFlush, linked;
    public volatile DatagramSocket socket;
    public volatile InetAddress address;
    public volatile long lastSampleTime, callStartTime, lastEcho;
    public int callId;
    private final Md380Vocoder vocoder;

    public NxdnSession(RadioActions actions, String host, int port, String callsign, int tg) {
        this.actions = actions;
        this.host = host;
        this.port = port;
        this.callsign = callsign;
        this.tg = tg;
        vocoder = VocoderSession.sharedVocoder(actions.activity);
    }

    /** Opens the socket and starts the three workers; call off the main thread (it resolves the host). */
    public void start() {
        try {
            address = InetAddress.getByName(host);
            DatagramSocket s = new DatagramSocket();
            s.setSoTimeout(1000);
            socket = s;
        } catch (Exception e) {
            state(3, "NXDN 网络错误: " + e.getMessage());
            return;
        }
        running = true;
        lastEcho = System.currentTimeMillis();
        state(0, "连接 " + host + " TG " + tg);
        dispatch(poll(false));
        new Thread(new NxdnWorker(this, 0), "nxdn-rx").start();
        new Thread(new NxdnWorker(this, 1), "nxdn-poll").start();
        new Thread(new NxdnWorker(this, 2), "nxdn-play").start();
    }

    public void stop() {
        if (!running) return;
        dispatch(poll(true));
        running = false;
        DatagramSocket s = socket;
        socket = null;
        if (s != null) s.close();
        synchronized (lock) {
            pendingSamples.clear();
            bufferedFrames.clear();
        }
        state(2, "未登录");
    }

    /** The 17-byte poll (or unlink) packet; 15 s without an echo, linked or not yet, is reported down once until the next echo. */
    public byte[] poll(boolean unlink) {
        if (!unlink && lastEcho != 0 && System.currentTimeMillis() - lastEcho > 15000) {
            linked = false;
            lastEcho = 0;
            state(3, "NXDN 反射器无响应");
        }
        byte[] p = new byte[17];
        System.arraycopy((unlink ? "NXDNU" : "NXDNP").getBytes(StandardCharsets.US_ASCII), 0, p, 0, 5);
        byte[] call = Arrays.copyOf((callsign + "          ").getBytes(StandardCharsets.US_ASCII), 10);
        System.arraycopy(call, 0, p, 5, 10);
        p[15] = (byte) (tg >> 8);
        p[16] = (byte) tg;
        return p;
    }

    public void dispatch(byte[] packet) {
        DatagramSocket s = socket;
        if (s == null || packet == null) return;
        try {
            s.send(new DatagramPacket(packet, packet.length, address, port));
        } catch (Exception e) {
            log("NXDN 发送失败: " + e);
        }
    }

    public void onPacket(int length, byte[] buf) {
        String tag = new String(buf, 0, Math.min(5, length), StandardCharsets.US_ASCII);
        long now = System.currentTimeMillis();
        if (tag.equals("NXDNP")) {
            lastEcho = now;
            if (!linked) {
                linked = true;
                MainActivity.getAudioPlayer(actions.activity).startSpeaker();
                state(1, "TG " + tg);
            }
            return;
        }
        if (!tag.equals("NXDND") || length < 43) return;
        int src = ((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF);
        int dst = ((buf[7] & 0xFF) << 8) | (buf[8] & 0xFF);
        if (dst != tg) return;
        synchronized (this) {
            if (callStartTime == 0 || src != callId) {
                callId = src;
                callStartTime = now;
            }
        }
        actions.updateTalkgroup(src);
        // LICH option bits: 3 = four voice frames, 2 = the last two, 1 = the first two, 0 = FACCH only.
        int option = (buf[10] >> 2) & 3;
        boolean end = (buf[9] & 0x08) != 0 || (option == 0 && buf[15] == 0x08);
        synchronized (lock) {
            for (int i = option == 2 ? 2 : 0; i < (option == 1 ? 2 : option == 0 ? 0 : 4); i++) {
                bufferedFrames.add(Arrays.copyOfRange(buf, 15 + i * 7, 22 + i * 7));
            }
            while (bufferedFrames.size() >= 4 || (end && !bufferedFrames.isEmpty())) {
                byte[] frame = bufferedFrames.poll();
                pendingSamples.add(vocoder.decode(frame, 7));
                lastSampleTime = now;
            }
            if (end) forceFlush = true;
        }
    }

    /** Drains the queued entries into one array; called under lock. */
    public short[] takeSamples() {
        int n = 0;
        for (short[] s : pendingSamples) n += s.length;
        short[] out = new short[n];
        n = 0;
        for (short[] s : pendingSamples) {
            System.arraycopy(s, 0, out, n, s.length);
            n += s.length;
        }
        pendingSamples.clear();
        return out;
    }

    public void log(String msg) {
        MainActivity.appendLog(actions.activity, msg);
    }

    private void state(int state, String hint) {
        MainActivity.showModeState(actions.activity, "Nxdn", state, hint);
    }
}
