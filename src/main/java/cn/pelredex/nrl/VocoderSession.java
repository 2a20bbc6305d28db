package cn.pelredex.nrl;

import android.content.Context;

import com.z3.dmr.net.vocoder.Md380Vocoder;

import java.util.ArrayDeque;

public final class VocoderSession {
    public final Object lock = new Object();
    public byte[] buffer = new byte[0];
    public Thread worker;
    public final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    public final Md380Vocoder vocoder;

    public volatile boolean connected;
    /**
     * 是否正在运行
     */
    public volatile boolean running;
    public volatile HbpClient session;
    public volatile RadioActions listener;
    public volatile String module = "A";

    public volatile String lastError = "";

    public VocoderSession(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        } else {
            // Double-checked creation under instanceLock so every session shares one Md380Vocoder.
            // Re-reading inside the lock stops two threads both creating one.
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
            this.vocoder = md380Vocoder;
        }
    }

    public void postStatus(String text) {
        RadioActions actions = this.listener;
        if (actions != null) {
            MainActivity.showStatus(actions.activity, text);
        }
    }

    public void onError(int state, String message) {
        RadioActions actions = this.listener;
        if (actions != null) {
            actions.setState(state);
        }
    }

    /**
     * Flags are cleared before shutdown so loops see the stop. Frames are dropped and waiters
     * woken under lock. The worker is interrupted but awaited at most 200 ms, so it may still run
     * after return; an interrupted join restores the interrupt flag.
     */
    public void stop() {
        this.running = false;
        this.connected = false;
        HbpClient client = this.session;
        this.session = null;
        if (client != null) {
            try {
                client.shutdown();
            } catch (Throwable ignored) {
            }
        }
        Object object = this.lock;
        synchronized (object) {
            this.frames.clear();
            this.lastError = "";
            object.notifyAll();
        }

        Thread thread = this.worker;
        this.worker = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
