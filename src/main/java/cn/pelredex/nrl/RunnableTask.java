/*
 * Runs one of several jobs picked by kind, casting target to the type that job expects, so a
 * target of the wrong type fails with ClassCastException. Kind 0 is a paced playout loop that
 * takes AudioFrames from a DuplexVoiceSession every 20 ms, decodes them or conceals gaps, and
 * hands PCM back to the session. Kind 1 keeps an APRS client connected and reporting, and kind 3
 * drains a VocoderSession's PCM queue to its listener. The other kinds are one-shot actions:
 * releasing a recorder or player, refreshing a directory, or updating views through MainActivity.
 * The loops end when their flags clear or an InterruptedException reaches them.
 */
package cn.pelredex.nrl;

import android.media.AudioRecord;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Runnable whose behaviour is chosen by {@code kind}; {@code target} is the object the task
 * acts on.
 */
public final class RunnableTask implements Runnable {
    public final int kind;
    public final Object target;

    public RunnableTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Per-thread playout state: the next frame's deadline, when a lone frame started
                // waiting, the count of consecutive concealed frames, and the source whose decoder
                // context is current (MIN_VALUE means none).
                long lastDrainNanos = 0;
                long emptySinceNanos = 0;
                int recentSilentFrames = 0;
                int contextRadioId = Integer.MIN_VALUE;
                boolean timingSynced = false;
                DuplexVoiceSession session = (DuplexVoiceSession) target;
                while (session.connected && session.workerRunning) {
                    try {
                        AudioFrame frame;
                        long nowNanos = System.nanoTime();
                        int size;
                        synchronized (session.queueLock) {
                            // Only the size is read here; the frame itself is taken later, at its
                            // deadline.
                            size = session.frameQueue.size();
                        }
                        if (!timingSynced) {
                            if (size >= 2) {
                                // Start the playout clock once two frames are queued.
                                emptySinceNanos = 0;
                                lastDrainNanos = System.nanoTime();
                            } else {
                                // Records when a single frame first appeared, so it starts playing
                                // after 20 ms even if no second frame arrives.
                                if (size > 0 && emptySinceNanos == 0L) emptySinceNanos = nowNanos;
                                if (size <= 0 || nowNanos - emptySinceNanos < 20_000_000L) {
                                    // While the session is transmitting and nothing has been
                                    // enqueued for 240 ms, the queue is flushed and the decoder
                                    // context forgotten.
                                    if (size == 0 && session.txActive && session.lastEnqueueNanos > 0 && nowNanos - session.lastEnqueueNanos >= 240_000_000L) {
                                        session.flushQueue();
                                        contextRadioId = Integer.MIN_VALUE;
                                    }
                                    synchronized (session.queueLock) {
                                        // Timed wait on the queue lock; a notify on the lock or
                                        // the 5 ms timeout resumes the check.
                                        session.queueLock.wait(5);
                                    }
                                    continue;
                                }
                                // A single frame has waited 20 ms: start playing it.
                                emptySinceNanos = 0;
                                lastDrainNanos = nowNanos;
                            }
                            timingSynced = true;
                        }
                        if (lastDrainNanos <= 0) {
                            lastDrainNanos = System.nanoTime();
                        }

                        // Strict 20ms clock: one frame per 20 ms, never drained by queue size.
                        // On underrun the clock still advances, so the next real frame plays on time.
                        do {
                            // Sleeps in a loop because sleep can return early; the part below one
                            // millisecond goes in the nanos argument.
                            long wait = lastDrainNanos - System.nanoTime();
                            if (wait <= 0) break;
                            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                        } while (true);
                        synchronized (session.queueLock) {
                            AudioFrame head = !session.frameQueue.isEmpty() ? (AudioFrame) session.frameQueue.removeFirst() : null;
                            // A frame whose generation differs from the session's current one is
                            // discarded and treated as missing.
                            frame = head != null && head.generation == session.generation ? head : null;
                        }
                        if (frame != null && frame.generation != session.generation) frame = null;
                        nowNanos = System.nanoTime();
                        if (frame == null) {
                            // A missing frame after 240 ms without enqueues while transmitting
                            // ends this playout run: the queue is flushed and the loop returns to
                            // waiting for two frames or a 20 ms lone frame.
                            if (session.txActive && session.lastEnqueueNanos > 0 && nowNanos - session.lastEnqueueNanos >= 240_000_000L) {
                                session.flushQueue();
                                lastDrainNanos = 0;
                                timingSynced = false;
                                contextRadioId = Integer.MIN_VALUE;
                                continue;
                            }
                            // Conceal at most three consecutive missing frames.
                            if (recentSilentFrames < 3) {
                                short[] concealed;
                                synchronized (session) {
                                    concealed = session.decoder != null ? session.decoder.decodePlc(session.frameSize) : null;
                                }
                                if (concealed != null) session.deliverPcm(contextRadioId, null, concealed);
                                else session.deliverPcm(contextRadioId, null, new short[session.frameSize]);
                                ++recentSilentFrames;
                            }
                        } else {
                            try {
                                int sourceId = frame.sourceId;
                                // A new source or an ending frame releases the decoder before
                                // decoding, so decoder state from one source is not carried into
                                // the next.
                                if (sourceId != contextRadioId || frame.ending) {
                                    contextRadioId = sourceId;
                                    session.releaseDecoder();
                                }
                                session.decodeFrame(frame);
                            } finally {
                                // Placed in finally so the concealment count resets even when
                                // decoding throws.
                                recentSilentFrames = 0;
                            }
                        }
                        // Advances by exactly one frame, regardless of how long this iteration
                        // took.
                        lastDrainNanos += 20_000_000L;
                        // Re-anchor the clock when it falls more than 80 ms behind.
                        if (lastDrainNanos < System.nanoTime() - 80_000_000L) {
                            lastDrainNanos = System.nanoTime() + 20_000_000L;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt stops the loop at once; otherwise the flags stop it at the
                        // next check.
                        return;
                    } catch (Throwable t) {
                        Log.w("ARCH-AUDIO", "receive playback error: " + t);
                        // Any other error is logged and forces a fresh start-of-playout sync.
                        timingSynced = false;
                        lastDrainNanos = 0;
                    }
                }
                return;
            }
            case 1: {
                AprsClient client = (AprsClient) target;
                while (client.running) {
                    try {
                        client.connect();
                        while (client.running) {
                            client.sendLocation();
                            // Interval in seconds from settings, default 60, clamped to 30 through
                            // 3600; for example, 10 becomes 30.
                            int interval = client.settings.getIntPref(60, "aprsInterval");
                            if (interval < 30) interval = 30;
                            else if (interval > 3600) interval = 3600;
                            Thread.sleep(Math.max(30, interval) * 1000L);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        // Any failure, including in connect, shows a status message, closes the
                        // socket and retries after 10 seconds while running stays true.
                        MainActivity.showStatusMessage(client.callback.activity, "APRS-IS 断开: " + t.getMessage());
                        client.closeSocket();
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                return;
            }
            case 2: {
                AudioRecord record = (AudioRecord) target;
                // stop and release are guarded separately, so release still runs if stop throws.
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
                try {
                    record.release();
                } catch (Throwable ignored) {
                }
                return;
            }
            case 3: {
                drainQueue();
                return;
            }
            case 4: {
                MainActivity.refreshView((View) target);
                return;
            }
            case 5: {
                MainActivity.resetAudioEngine((AudioPlayer) target);
                return;
            }
            case 6: {
                MainActivity activity = ((RadioActions) target).activity;
                // Each label is looked up and null-checked. The first state label is set to the
                // idle text and color, and the first call label to the waiting text and hint
                // color.
                if (MainActivity.getFirstStateLabel(activity) != null) {
                    MainActivity.getFirstStateLabel(activity).setText("空闲");
                    MainActivity.getFirstStateLabel(activity).setTextColor(MainActivity.getIdleColor());
                }
                if (MainActivity.getFirstCallLabel(activity) != null) {
                    MainActivity.getFirstCallLabel(activity).setText("等待呼叫");
                    MainActivity.getFirstCallLabel(activity).setTextColor(MainActivity.getHintColor());
                }
                return;
            }
            case 7: {
                MainActivity activity = ((RadioActions) target).activity;
                // Same reset as kind 6, applied to the second pair of labels.
                if (MainActivity.getSecondStateLabel(activity) != null) {
                    MainActivity.getSecondStateLabel(activity).setText("空闲");
                    MainActivity.getSecondStateLabel(activity).setTextColor(MainActivity.getIdleColor());
                }
                if (MainActivity.getSecondCallLabel(activity) != null) {
                    MainActivity.getSecondCallLabel(activity).setText("等待呼叫");
                    MainActivity.getSecondCallLabel(activity).setTextColor(MainActivity.getHintColor());
                }
                return;
            }
            case 8: {
                MainActivity activity = ((RadioActions) target).activity;
                // Same reset as kind 6, applied to the third pair of labels.
                if (MainActivity.getThirdStateLabel(activity) != null) {
                    MainActivity.getThirdStateLabel(activity).setText("空闲");
                    MainActivity.getThirdStateLabel(activity).setTextColor(MainActivity.getIdleColor());
                }
                if (MainActivity.getThirdCallLabel(activity) != null) {
                    MainActivity.getThirdCallLabel(activity).setText("等待呼叫");
                    MainActivity.getThirdCallLabel(activity).setTextColor(MainActivity.getHintColor());
                }
                return;
            }
            case 9: {
                final MainActivity activity = ((RadioActions) target).activity;
                MainActivity.setCurrentCall(activity, null);
                // The current call is cleared in every case, but the idle state is shown only when
                // online and not transmitting.
                if (MainActivity.isOnline(activity) && !MainActivity.isTransmitting(activity)) {
                    MainActivity.showIdleState(activity);
                }
                return;
            }
            case 10: {
                ((SignalMeterView) target).scheduleFrame();
                return;
            }
            case 11: {
                try {
                    // Refresh errors are swallowed so the completion callback still runs; a null
                    // target means no callback.
                    NrlDirectory.refreshDirectory();
                } catch (Throwable ignored) {
                }
                final Runnable onDone = (Runnable) target;
                if (onDone != null) {
                    try {
                        onDone.run();
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            case 12: {
                final PhoneSession session = ((SessionOwner) target).session;
                var player = session.player;
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Throwable ignored) {
                    }
                    // Guarded separately from stop, so release is attempted even if stop throws.
                    try {
                        session.player.release();
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            case 13: {
                ((EditText) target).requestFocus();
                return;
            }
            default: {
                ((TextView) target).setText("正在下载… 100%");
                return;
            }
        }
    }

    /** Hands queued PCM frames to the listener until the queue is disconnected. */
    private void drainQueue() {
        // Loops while connected, taking at most one frame per pass under the lock and calling the
        // listener outside it.
        VocoderSession queue = (VocoderSession) target;
        while (queue.connected) {
            short[] pcm = null;
            synchronized (queue.lock) {
                while (queue.connected && queue.frames.isEmpty()) {
                    // While the queue is not running and is empty, waits in 100 ms steps so a
                    // disconnect is noticed. While running with an empty queue, it wakes other
                    // waiters on the lock and leaves without a frame, going round the outer loop
                    // again.
                    if (!queue.running) {
                        try {
                            queue.lock.wait(100L);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else {
                        queue.lock.notifyAll();
                        break;
                    }
                }
                // Rechecked after waking, since connected can change during the wait.
                if (!queue.connected) {
                    return;
                }
                if (!queue.frames.isEmpty()) {
                    pcm = queue.frames.pollFirst();
                }
            }
            if (pcm != null) {
                // The listener is read once into a local so the null check and the call see the
                // same object, and playAudio runs without holding the lock.
                RadioActions listener = queue.listener;
                if (listener != null) {
                    listener.playAudio(queue.talkerId, pcm);
                }
            }
        }
    }
}
