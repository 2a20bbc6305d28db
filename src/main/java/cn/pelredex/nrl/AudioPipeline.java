/*
 * Owns a 16 kHz mono 16-bit PCM audio path: a streaming AudioTrack fed from pendingFrames by a
 * RadioTask worker of kind 11, and an AudioRecord read by a kind 10 worker with platform effects
 * where available. Start and stop methods are synchronized, and each start first tears down
 * whatever exists. Each stop clears its volatile flag, stops the device, interrupts the worker and
 * waits up to 350 ms, then releases. Recording puts the AudioManager into communication mode, and
 * stopRecording restores the mode saved before the switch.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;

public final class AudioPipeline {
    public final Context context;
    public final AudioManager audioManager;
    /**
     * Frames queued by play(), each a private copy; stopPlayback clears it so no stale audio is
     * left for a new track.
     */
    public final LinkedBlockingQueue pendingFrames = new LinkedBlockingQueue();
    public AudioRecord audioRecord;
    public AudioTrack audioTrack;
    public AutomaticGainControl agc;
    public NoiseSuppressor noiseSuppressor;
    public AcousticEchoCanceler echoCanceler;
    public Thread recordThread;
    public Thread playThread;
    /**
     * Written under the lock but volatile so play() and the worker threads see changes without
     * taking it.
     */
    public volatile boolean playing;
    public volatile boolean recording;
    /**
     * Playback gain defaults to 2.5×, and microphone gain stays at unity, which scaleSamples skips.
     */
    public volatile float playbackGain = 2.5f;
    public volatile float micGain = 1.0f;
    public volatile boolean agcEnabled = false;
    public final AutoGainControl playbackFilter = new AutoGainControl();
    public final AutoGainControl micFilter = new AutoGainControl();
    /**
     * The mode read before switching to communication mode; commModeSet records that a switch
     * happened, so restoreAudioMode puts it back at most once per switch.
     */
    public int savedAudioMode = 0;
    public boolean commModeSet;
    /**
     * Set by startRecording and cleared first in stopRecording, so any reader after a stop sees
     * null.
     */
    public volatile MainActivityCallbacks session;

    /**
     * Disables and releases each effect that exists, ignoring any Throwable, and nulls each field
     * even on failure, so a second call does nothing.
     */
    public final void releaseEffects() {
        AutomaticGainControl agc = this.agc;
        if (agc != null) {
            try {
                agc.setEnabled(false);
                this.agc.release();
            } catch (Throwable ignored) {
            }
            this.agc = null;
        }
        NoiseSuppressor noiseSuppressor = this.noiseSuppressor;
        if (noiseSuppressor != null) {
            try {
                noiseSuppressor.setEnabled(false);
                this.noiseSuppressor.release();
            } catch (Throwable ignored) {
            }
            this.noiseSuppressor = null;
        }
        AcousticEchoCanceler echoCanceler = this.echoCanceler;
        if (echoCanceler != null) {
            try {
                echoCanceler.setEnabled(false);
                this.echoCanceler.release();
            } catch (Throwable ignored) {
            }
            this.echoCanceler = null;
        }
    }

    public final synchronized void startPlayback() {
        // Returns early only when a live worker is already running on a track; any partial state,
        // such as a thread that has ended, is torn down by stopPlayback before a new track is
        // built.
        if (playing && audioTrack != null && playThread != null && playThread.isAlive()) {
            return;
        }
        stopPlayback();
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports an error as a non-positive value, and playback then simply
            // stays off.
            if (minBufferSize <= 0) {
                return;
            }
            // The buffer is twice the minimum but at least 3840 bytes; e.g. a minimum of 1280
            // gives 3840 and a minimum of 4000 gives 8000. 3840 bytes is 1920 samples, 120 ms at
            // 16 kHz.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize * 2, 3840), AudioTrack.MODE_STREAM);
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                audioTrack.release();
                return;
            }
            this.audioTrack = audioTrack;
            // Set before the worker starts, so play() queues frames as soon as the track exists.
            playing = true;
            audioTrack.play();
            playThread = new Thread(new RadioTask(this, audioTrack, 11), "nrl-play");
            playThread.start();
        } catch (Throwable ignored) {
            // Any failure while building or starting leaves playback fully stopped and released.
            stopPlayback();
        }
    }

    /**
     * Starts the 16 kHz microphone for session: communication mode, the platform effects where
     * the device has them, then the capture worker (RadioTask kind 10) in 320-sample frames.
     */
    public final synchronized boolean startRecording(MainActivityCallbacks session) {
        // Tearing down first also restores any earlier audio mode, so the mode saved below is the
        // one from before this session.
        stopRecording();
        this.session = session;
        try {
            if (audioManager != null) {
                savedAudioMode = audioManager.getMode();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                commModeSet = true;
            }
            int minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize * 2, 3840));
            // The failed record is released here because audioRecord is not yet set; stopRecording
            // then only restores the audio mode.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                stopRecording();
                return false;
            }
            int id = record.getAudioSessionId();
            // Each effect is attached to the record's audio session only where the device reports
            // it available; a null from create leaves that effect off.
            if (AutomaticGainControl.isAvailable() && (agc = AutomaticGainControl.create(id)) != null) agc.setEnabled(true);
            if (NoiseSuppressor.isAvailable() && (noiseSuppressor = NoiseSuppressor.create(id)) != null) noiseSuppressor.setEnabled(true);
            if (AcousticEchoCanceler.isAvailable() && (echoCanceler = AcousticEchoCanceler.create(id)) != null) echoCanceler.setEnabled(true);
            audioRecord = record;
            recording = true;
            // recording is set before the device starts and the worker is launched, so the worker
            // finds it true from the start.
            record.startRecording();
            recordThread = new Thread(new RadioTask(this, record, 10), "nrl-record");
            recordThread.start();
            return true;
        } catch (Throwable ignored) {
            stopRecording();
            return false;
        }
    }

    /** Queues one 16 kHz frame for the playback worker, starting playback first when needed. */
    public final void play(short[] pcm) {
        // startPlayback returns at once while already running, so calling it per frame is cheap;
        // if it fails, playing stays false and the frame is dropped. The clone lets the caller
        // reuse its array.
        startPlayback();
        if (playing && pcm != null && pcm.length != 0) {
            pendingFrames.offer(pcm.clone());
        }
    }

    public final void restoreAudioMode() {
        AudioManager audioManager = this.audioManager;
        // Does nothing unless startRecording changed the mode; on API 31 and later it also clears
        // the communication device. commModeSet is cleared even when restoring throws.
        if (audioManager != null && commModeSet) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    audioManager.clearCommunicationDevice();
                }
                audioManager.setMode(savedAudioMode);
            } catch (Throwable ignored) {
            }
            commModeSet = false;
        }
    }

    public final synchronized void stopRecording() {
        // Fields are nulled before any teardown, so a restart never sees old objects; the record
        // is stopped before its worker is interrupted and joined, and released only after the join
        // or its 350 ms timeout.
        session = null;
        recording = false;
        AudioRecord audioRecord = this.audioRecord;
        this.audioRecord = null;
        Thread recordThread = this.recordThread;
        this.recordThread = null;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Throwable ignored) {
            }
        }
        if (recordThread != null) {
            recordThread.interrupt();
            try {
                recordThread.join(350L);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which the InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Throwable ignored) {
            }
        }
        releaseEffects();
        restoreAudioMode();
    }

    public final synchronized void stopPlayback() {
        // Same order as stopRecording: flag and queue cleared, track stopped, worker interrupted
        // and joined, track released last.
        playing = false;
        pendingFrames.clear();
        AudioTrack audioTrack = this.audioTrack;
        this.audioTrack = null;
        Thread playThread = this.playThread;
        this.playThread = null;
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Throwable ignored) {
            }
        }
        if (playThread != null) {
            playThread.interrupt();
            try {
                playThread.join(350L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (audioTrack != null) {
            try {
                audioTrack.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Scales in place with rounding and clamps to the 16-bit range; e.g. 20000 × 2.5 = 50000
     * becomes 32767 and -20000 × 2.5 becomes -32768. Null, empty or unity-gain input is returned
     * unchanged.
     */
    public static void scaleSamples(short[] samples, float gain) {
        if (samples == null || samples.length == 0 || gain == 1.0f) {
            return;
        }
        for (int index = 0; index < samples.length; index++) {
            int value = Math.round(samples[index] * gain);
            if (value > 32767) {
                value = 32767;
            } else if (value < -32768) {
                value = -32768;
            }
            samples[index] = (short) value;
        }
    }

    public AudioPipeline(Context context) {
        // Holds the application context rather than the caller's; audioManager may be null, which
        // the audio-mode code checks.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }
}
