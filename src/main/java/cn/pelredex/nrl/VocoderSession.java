/*
 * Bridges a D-STAR module to an HBP reflector link. start builds and connects the HbpClient with
 * this object as its listener, voice bursts are decoded and queued under lock, and onStateChanged
 * starts the playback worker once connected. stop tears down in turn: flags cleared, client shut
 * down, queue cleared with waiters woken, then the worker interrupted and briefly joined.
 */
package cn.pelredex.nrl;

import android.content.Context;

import com.z3.dmr.net.vocoder.Md380Vocoder;

import java.util.ArrayDeque;

/**
 * D-STAR/XLX voice through the reflector's DMR (HBP) port, transcoded by the shared Md380Vocoder.
 * It is the HbpClient's listener; decoded PCM goes into frames, which RunnableTask 3 (the worker)
 * hands to listener.playAudio with the talker's id (kept in talkerId) until the link drops.
 */
public final class VocoderSession implements ProtocolListener {
    public final Object lock = new Object();
    public byte[] buffer = new byte[0];
    public Thread worker;
    /**
     * Guarded by lock; each add is followed by notifyAll, and stop clears it.
     */
    public final ArrayDeque<short[]> frames = new ArrayDeque<>();
    public final Md380Vocoder vocoder;

    public volatile boolean connected;
    /**
     * 是否正在运行
     */
    public volatile boolean running;
    public volatile HbpClient client;
    public volatile RadioActions listener;
    public volatile String module = "A";

    public volatile String talkerId = "";

    public VocoderSession(Context context) {
        // A context is required because the shared vocoder is built from it on first use.
        if (context == null) {
            throw new IllegalArgumentException("context");
        } else {
            this.vocoder = sharedVocoder(context);
        }
    }

    /** The process-wide vocoder, which the NXDN session and the DMR/BM voice paths use too. */
    public static Md380Vocoder sharedVocoder(Context context) {
        // Double-checked locking: the unlocked read is the fast path, and the second read under
        // instanceLock keeps two threads from both creating an instance.
        Md380Vocoder md380Vocoder = Md380Vocoder.instance;
        if (md380Vocoder == null) {
            synchronized (Md380Vocoder.instanceLock) {
                md380Vocoder = Md380Vocoder.instance;
                if (md380Vocoder == null) {
                    md380Vocoder = new Md380Vocoder(context);
                    Md380Vocoder.instance = md380Vocoder;
                }
            }
        }
        return md380Vocoder;
    }

    /** Logs in to the reflector's DMR port; module A..Z links through talkgroup 4001..4026. */
    public void start(String host, int port, int peerId, int radioId, String callsign, String password) {
        // Characters outside A..Z are clamped: 'C' gives 4003, a lowercase 'c' lands 35 past 'A'
        // and clamps to 4026, and '1' clamps to 4001. module must be non-empty.
        int tg = 4000 + Math.max(1, Math.min(26, module.charAt(0) - 'A' + 1));
        HbpClient client = new HbpClient(host, port, peerId, radioId, tg, 9, 2, 1, callsign, password, "", false, this);
        // Stored before connect, so state callbacks that arrive during connect can find the
        // client.
        this.client = client;
        client.connect();
    }

    @Override
    public void onVoiceFrame(byte[] burst) {
        // Decoding runs on the calling thread before the lock is taken, so the lock is held only
        // for the add.
        short[] pcm = vocoder.decode(burst, 9);
        synchronized (lock) {
            frames.add(pcm);
            lock.notifyAll();
        }
    }

    @Override
    public void onLog(String value) {
        RadioActions actions = this.listener;
        if (actions != null) MainActivity.appendLog(actions.activity, "XLX: " + value);
    }

    /** Maps the HBP state (0 idle, 1 logging in, 2 connected, 3 failed) to RadioActions' (0 connecting, 1 connected, 2/3 down). */
    @Override
    public void onStateChanged(int code, String message) {
        HbpClient client = this.client;
        // connected follows the latest state. On each connected report the attach header is sent
        // for the client's talkgroup, and a worker starts only if none is alive, so a reconnect
        // keeps a living worker.
        connected = code == HbpClient.STATE_CONNECTED;
        if (connected && client != null) {
            client.sendAttachHeader(client.talkGroup);
            Thread t = worker;
            if (t == null || !t.isAlive()) {
                worker = new Thread(new RunnableTask(3, this), "dstar-play");
                worker.start();
            }
        }
        // Codes other than the three named states also map to 3.
        reportState(code == HbpClient.STATE_CONNECTED ? 1 : code == HbpClient.STATE_CONNECTING ? 0 : code == HbpClient.STATE_IDLE ? 2 : 3, message);
        postStatus("D-STAR " + message);
    }

    @Override
    public void onCallStart(int sourceID, int talkGroup) {
        // Only stop resets talkerId; onCallEnd leaves the last talker in place.
        talkerId = String.valueOf(sourceID);
    }

    @Override
    public void onCallEnd(int sourceID, int talkGroup, int durationSec) {
        onLog("通话结束 " + sourceID + " " + durationSec + "s");
    }

    public void postStatus(String text) {
        RadioActions actions = this.listener;
        if (actions != null) {
            MainActivity.showStatusMessage(actions.activity, text);
        }
    }

    public void reportState(int state, String message) {
        RadioActions actions = this.listener;
        if (actions != null) {
            actions.setState(state);
        }
    }

    public void stop() {
        // Flags are cleared before anything else so the worker loop can see that it should end.
        this.running = false;
        this.connected = false;
        HbpClient client = this.client;
        this.client = null;
        if (client != null) {
            try {
                client.shutdown();
            } catch (Throwable ignored) {
            }
        }
        Object object = this.lock;
        synchronized (object) {
            this.frames.clear();
            this.talkerId = "";
            object.notifyAll();
        }

        Thread thread = this.worker;
        this.worker = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits at most 200 ms, so the worker may still be alive when stop returns; an
                // interrupted join restores the caller's interrupt flag.
                thread.join(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
