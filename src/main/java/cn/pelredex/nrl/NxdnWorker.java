/*
 * Runs one of three loops for an NxdnSession, picked by mode: 0 receives datagrams, 1 polls the
 * session once a second, and any other value drives playback on a 20 ms tick. Each loop ends once
 * the session's running flag goes false. The receive loop also ends at once if the session's
 * socket is null. Playback takes buffered samples under session.lock, plays them after the lock is
 * released, and ends a call when samples stop arriving.
 */
package cn.pelredex.nrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.LockSupport;

public final class NxdnWorker implements Runnable {
    public final int mode;
    public final NxdnSession owner;

    public NxdnWorker(NxdnSession owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                NxdnSession nxdnSession = this.owner;
                // One 512-byte buffer is reused for every datagram; longer datagrams are cut to
                // 512 bytes, and onPacket gets the length with the shared buffer.
                byte[] packet = new byte[512];
                while (nxdnSession.running) {
                    // The socket is read once per pass, so the catch below can tell whether
                    // another thread replaced it.
                    DatagramSocket oldSocket = nxdnSession.socket;
                    if (oldSocket == null) {
                        return;
                    }
                    try {
                        DatagramPacket dp = new DatagramPacket(packet, packet.length);
                        oldSocket.receive(dp);
                        // Only the reflector's own datagrams are taken; any other sender is skipped.
                        if (dp.getLength() > 0 && dp.getAddress().equals(nxdnSession.address) && dp.getPort() == nxdnSession.port) {
                            nxdnSession.onPacket(dp.getLength(), packet);
                        }
                    } catch (SocketTimeoutException exception) {
                    } catch (Throwable error) {
                        // Retry only while the same socket is still in use.
                        if (nxdnSession.running && oldSocket == nxdnSession.socket) {
                            nxdnSession.log("NXDN 接收重试: " + error);
                            try {
                                Thread.sleep(20L);
                                continue;
                            } catch (InterruptedException interruptedException) {
                            }
                        }
                        // Reached when running is false, the socket was replaced or the retry
                        // sleep was interrupted; the thread then stops for good.
                        return;
                    }
                }
                return;
            }
            case 1: {
                NxdnSession session = this.owner;
                while (session.running) {
                    try {
                        // Sleeps before polling, so the first poll comes one second after start,
                        // and an interrupt ends the loop.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (session.running) {
                        session.dispatch(session.poll(false));
                    }
                }
                return;
            }
            default: {
                NxdnSession session = this.owner;
                long deadline = System.nanoTime();
                // 20 ms playback tick
                while (session.running) {
                    // Deadlines step a fixed 20 ms from the start, so wake-up delays do not add
                    // up; when the loop falls behind, the deadline resets to now instead of
                    // running missed ticks back to back.
                    deadline += 20000000L;
                    long waitNs = deadline - System.nanoTime();
                    if (waitNs > 0L) {
                        LockSupport.parkNanos(waitNs);
                    } else {
                        deadline = System.nanoTime();
                    }
                    // While paused, ticks keep their timing but nothing is played or finished.
                    if (session.paused) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    short[] samples = null;
                    boolean shouldFinish = false;
                    synchronized (session.lock) {
                        // Needs at least 7 pending entries. They are taken when 28 or more are
                        // queued, a flush is forced, no sample time is set, or the last sample is
                        // over 300 ms old. For example, 10 entries with the last 100 ms old wait,
                        // and at 301 ms they play.
                        if (session.pendingSamples.size() >= 7 && (session.pendingSamples.size() >= 28 || session.forceFlush || session.lastSampleTime == 0L || now - session.lastSampleTime > 300L)) {
                            samples = session.takeSamples();
                        } else if (session.callStartTime > 0L && session.pendingSamples.size() < 7 && (session.forceFlush || session.lastSampleTime == 0L || now - session.lastSampleTime > 1200L)) {
                            shouldFinish = true;
                        }
                    }
                    if (samples != null) {
                        RadioActions actions = session.actions;
                        if (actions != null) {
                            try {
                                MainActivity activity = actions.activity;
                                // Plays only when receive audio is enabled, the block is
                                // non-empty, mode 7 is active, a player exists and the activity is
                                // not transmitting.
                                if (MainActivity.isReceiveAudioEnabled(activity) && samples.length != 0) {
                                    MainActivity.markModeActive(activity, 7);
                                    if (MainActivity.isModeActive(activity, 7) && MainActivity.getAudioPlayer(activity) != null && !MainActivity.isTransmitting(activity)) {
                                        MainActivity.getAudioPlayer(activity).play(samples);
                                    }
                                }
                            } catch (Throwable error) {
                                session.log("NXDN 接收处理异常: " + error);
                            }
                        }
                    }
                    if (shouldFinish) {
                        // Locks the session, then session.lock; callStartTime is checked again
                        // because it may have been reset since the check above.
                        synchronized (session) {
                            if (session.callStartTime != 0L) {
                                // Whole seconds rounded down, minimum 1: a 0.4 s call reports 1, a
                                // 2.9 s call reports 2.
                                int duration = (int) ((System.currentTimeMillis() - session.callStartTime) / 1000L);
                                if (duration == 0) {
                                    duration = 1;
                                }
                                RadioActions actions = session.actions;
                                if (actions != null) {
                                    try {
                                        actions.finishCall(session.callId, duration);
                                    } catch (Throwable error) {
                                        session.log("NXDN 结束处理异常: " + error);
                                    }
                                }
                                synchronized (session.lock) {
                                    session.pendingSamples.clear();
                                    session.bufferedFrames.clear();
                                }
                                // A zero start time keeps the finish branch from firing again
                                // until a new call sets one.
                                session.callStartTime = 0L;
                                session.lastSampleTime = 0L;
                                session.forceFlush = false;
                                session.callId = 0;
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
