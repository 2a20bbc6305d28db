/*
 * Captures microphone audio and plays voice audio through Android's AudioRecord and AudioTrack. It
 * keeps a fixed 8 kHz speaker track, a D-STAR track opened at the first rate the device accepts, a
 * mic recorder at 8 or 48 kHz, a 48 kHz streaming recorder, and a queue-fed track whose rate
 * follows the frames given to enqueue. The capture and queued-playback starts hand reading or
 * writing to background tasks that receive this instance. Stop methods first null the shared
 * fields, then release the old objects on short-lived threads. Lifecycle methods lock the
 * instance, while gains and switches are volatile so worker threads see changes made by
 * applyState.
 */
package cn.pelredex.nrl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import compat.MicCompat;

/**
 * AudioEngine
 *
 * 对讲机音频采集与回放：
 *   麦克风 -> 采集增益 -> 回调
 *   扬声器 (STREAM_MUSIC) -> 可选 AGC/限幅 + 2.5x 增益 + 峰值软削波
 *   可叠加回声消除 (AcousticEchoCanceler)、降噪 (NoiseSuppressor)、自动增益 (AutomaticGainControl)
 */
public final class AudioPlayer {
    /**
     * Rate of the speaker track, the default mic rate and the rate reported to AudioUtil.onOutput;
     * at 8000 Hz a 10 ms frame is 160 samples.
     */
    private static final int VOICE_SAMPLE_RATE = 8000;

    /**
     * Recorder and reader thread of the startMic path; stopMicrophone clears both and releases the
     * recorder on another thread.
     */
    public AudioRecord recorder;
    public AudioTrack speakerTrack;
    public AudioTrack dstarTrack;
    /**
     * Non-null only while the D-STAR track runs at a rate other than 8000; stopDstarSpeaker sets
     * it back to null.
     */
    public Resampler resampler;
    /**
     * Platform effects attached to the recorder's session in startMic; releaseEffects clears these
     * fields and hands the objects to a release thread.
     */
    public AutomaticGainControl gainControl;
    public NoiseSuppressor noiseSuppressor;
    public AcousticEchoCanceler echoCanceler;
    public Thread micThread;
    /**
     * speakerStarted becomes true only after speakerTrack.play succeeds, and every speaker write
     * checks it together with the track reference.
     */
    public volatile boolean speakerStarted;
    public volatile boolean micStarted;
    /**
     * Replaced on every startMic call, even one that later fails, and cleared by stopMicrophone.
     */
    public volatile PcmConsumer micCallback;
    /**
     * Each path has its own filter instance, so state never leaks between paths. resetState resets
     * the mic, playback, stream and queue filters; dstarFilter is reset only by the D-STAR start
     * and stop methods.
     */
    public final AutoGainControl dstarFilter = new AutoGainControl();
    public final AutoGainControl playbackFilter = new AutoGainControl();
    public final AutoGainControl micFilter = new AutoGainControl();

    // ─── 采集增益（麦克风灵敏度）──────────────────────────────────
    public volatile float micGain = 1.0f;

    // ─── 发言增益（本地扬声器输出增益）──────────
    public volatile float playbackGain = 1.0f;

    // ─── 滤波+限幅开关（默认关闭）──────────
    public volatile boolean filterEnabled = false;

    // ─── AGC 噪声门开关（默认关闭）───
    public volatile boolean agcEnabled = false;

    /** 前端 4 时是否启用音效（降噪/自动增益/回声消除） */
    public volatile boolean echoCancelEnabled = true;

    // ─── 按模式采样率的流式采集 (RadioTask 2) 与排队回放 (RadioTask 3) ───
    public final RadioSettings settings;
    /**
     * Streaming-capture fields: startStream sets active and audioRecord before recording starts,
     * and stopStream clears them.
     */
    public volatile boolean active;
    public volatile AudioRecord audioRecord;
    public volatile long lastReadMillis;
    public volatile PcmConsumer listener;
    /**
     * startStream sets a 48000 source rate, the caller's target rate and 960 samples, which is 20
     * ms at 48 kHz. enqueue sets playFrameSize to the length of the frame that opened the track.
     */
    public volatile int recordFrameSize, sourceRate, targetRate, playFrameSize;
    public final AutoGainControl streamFilter = new AutoGainControl();
    public final AutoGainControl queueFilter = new AutoGainControl();
    /**
     * playing is true only from a successful track open in enqueue until stop or the next reopen.
     */
    public volatile boolean playing;
    public volatile boolean blocking;
    public volatile AudioTrack track;
    /**
     * Unbounded queue of frame copies. It is cleared whenever the queued track is reopened or
     * stopped, so frames meant for the old track are dropped.
     */
    public final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<>();

    /**
     * Only keeps the settings; no audio object opens until a start method or enqueue runs.
     */
    public AudioPlayer(RadioSettings settings) {
        this.settings = settings;
    }

    /**
     * Per-sample AGC state advanced by processAgc; resetState restores these starting values.
     */
    public float agcLevelState = 0f;     // AGC 低通滤波内部状态
    public float agcEnvelope = 0f;       // 信号包络追踪
    public float agcThreshold = 250f;    // 自适应噪门阈值
    public float agcSmoothGain = 1.0f;   // 平滑增益缓冲（每采样向目标收敛）
    public float agcTarget = 1f;         // 当前目标：1 正常放大 / 0 静音保持
    // 输出限幅（peak limiter）状态
    public float limiterEnvelope = 0f;   // 包络追踪（快起慢落）
    /**
     * Starts at unity, so the first samples pass unchanged while the envelope builds up.
     */
    public float limiterGain = 1.0f;     // 输出平滑增益（限幅塑形）

    /**
     * The envelope moves 5% toward a louder peak per sample but only 0.08% toward a quieter one,
     * so the gain recovers slowly after a loud burst.
     */
    private static final float LIM_ATTACK = 0.05f;     // 峰值上升时快速跟随
    private static final float LIM_DECAY = 0.0008f;    // 峰值骤降时缓慢释放
    private static final float LIM_NEAR = 1.0f;        // 静音/近静处直通
    /**
     * The limiter aims the envelope at this level before the 2.5x output stage. An envelope of
     * 3500 gives a target of 2.0, and an envelope of 700 asks for exactly 10.0, the cap.
     */
    private static final float LIM_CEIL = 7000.0f;     // 回放语音峰值天花板
    private static final float LIM_HI = 10.0f;         // 增益上限
    private static final float LIM_LO = 0.1f;
    private static final float LIM_SMOOTH = 0.05f;     // 增益平滑收敛

    /**
     * A coefficient of 0.02 gives a time constant of 50 samples, about 6 ms at 8 kHz, for the DC
     * tracker.
     */
    private static final float AGC_ALPHA = 0.02f;           // AGC 低通：电平追踪
    private static final float AGC_ENV_ATTACK = 0.30f;      // 包络：人声起始快速跟上
    private static final float AGC_ENV_DECAY = 0.004f;      // 包络：人声下降缓慢
    /**
     * Per sample, the threshold moves 0.15% of the gap toward the envelope.
     */
    private static final float AGC_NOISE_RISE = 0.0015f;    // 阈值仅在包络 < 1.6T 时上抬
    private static final float AGC_NOISE_RISE_HI = 1.6f;
    private static final float AGC_THR_MIN = 80f;           // 阈值硬下限
    /**
     * With a threshold of 250 the gate opens above an envelope of 550 and closes only below 312.5.
     * Between the two, the previous target is kept.
     */
    private static final float AGC_ON = 2.2f;               // 起音迟滞上门限
    private static final float AGC_OFF = 1.25f;             // 维持迟滞下门限
    /**
     * Opening closes 55% of the gap per sample and closing 2%, so speech onsets come through at
     * once while the fade to silence takes about 50 samples.
     */
    private static final float AGC_SMOOTH_ATTACK = 0.55f;   // 平滑上推
    private static final float AGC_SMOOTH_DECAY = 0.02f;    // 平滑回落
    /**
     * Applied to every speaker sample in playNormalized after the AGC and either the limiter or
     * the volume, before the hard clip.
     */
    private static final float DSP_TARGET = 2.5f;           // 输出增益因子

    /**
     * dB 转线性增益：线性增益 = 10^(dB/20)
     */
    public static float dbToGain(int db) {
        // Example: 6 dB gives about 1.995 and -20 dB gives 0.1. 0 dB gives exactly 1.0, which lets
        // applyGain and deliverMicFrame skip copying.
        return (float) Math.pow(10.0, db / 20.0);
    }

    /** 应用发言增益：增益为 1 时原样返回，否则返回限幅后的副本 */
    public final short[] applyGain(short[] src) {
        float g = playbackGain;
        // At unity gain this returns the caller's own array, so play checks identity before
        // filtering in place.
        if (g == 1.0f) return src;

        short[] out = src.clone();
        for (int i = 0; i < out.length; i++) {
            // Rounds, then saturates at the 16-bit limits: 20000 at gain 2.0 gives 40000, which is
            // stored as 32767 instead of wrapping negative.
            int v = Math.round(out[i] * g);
            if (v > 32767) v = 32767;
            else if (v < -32768) v = -32768;
            out[i] = (short) v;
        }
        return out;
    }

    /**
     * AGC：去直流 + 自适应噪声门。
     *   1. 低通追踪电平，原始值减去低通得到去直流信号
     *   2. 追踪信号包络
     *   3. 包络 < 阈值 → 增益趋向 0（静音保持）
     *   4. 包络 > 阈值 → 增益趋向 1
     */
    public final float processAgc(float raw) {
        // Step 1: 追踪输入电平（低通滤波），并去除低频分量
        agcLevelState += AGC_ALPHA * (raw - agcLevelState);
        // Subtracting the slow average removes offset and low frequencies. A constant input of 500
        // fades toward zero as the level state climbs to 500.
        float highPassed = raw - agcLevelState;

        // Step 2: 追踪信号包络（不对称：人声起始快、下降缓慢）
        float absLevel = Math.abs(highPassed);
        // The envelope jumps 30% toward a louder sample but creeps 0.4% toward a quieter one, so
        // short pauses inside speech keep it high.
        float rate = (absLevel > agcEnvelope) ? AGC_ENV_ATTACK : AGC_ENV_DECAY;
        agcEnvelope += rate * (absLevel - agcEnvelope);

        // Step 3: 自适应噪门——仅在包络未起音（<1.6T）时上抬阈值
        if (agcEnvelope < agcThreshold * AGC_NOISE_RISE_HI) {
            // The threshold follows the envelope, down as well as up, only while the envelope
            // stays under 1.6 times the threshold. It therefore adapts to background noise but not
            // to speech.
            agcThreshold += (agcEnvelope - agcThreshold) * AGC_NOISE_RISE;
        }
        // The floor of 80 stops a near-silent input from dragging the threshold so low that faint
        // noise would open the gate.
        if (agcThreshold < AGC_THR_MIN) agcThreshold = AGC_THR_MIN;
        float offThr = agcThreshold * AGC_OFF;

        // Step 4: 噪门迟滞
        if (agcEnvelope > AGC_ON * agcThreshold) {   // 直通
            agcTarget = 1f;
        } else if (agcEnvelope < offThr) {           // 静音保持
            agcTarget = 0f;
        }

        // Step 5: 平滑增益
        agcSmoothGain += (agcTarget - agcSmoothGain) * (agcTarget > agcSmoothGain ? AGC_SMOOTH_ATTACK : AGC_SMOOTH_DECAY);
        // A gain near 0 mutes the output, but the level, envelope and threshold keep tracking the
        // input, so the gate can reopen.
        float gain = agcSmoothGain;

        return highPassed * gain;
    }

    /** 麦克风采集帧：按采集增益放大后交给监听与回调 */
    public final void deliverMicFrame(PcmConsumer callback, short[] samples, int frameSize) {
        // The frame is copied before scaling whenever the gain is not 1 or the filter is on, so
        // the caller's buffer stays unchanged and micFilter works on the copy.
        float gain = micGain;
        if (samples != null && (gain != 1.0f || filterEnabled)) {
            samples = samples.clone();
            for (int i = 0; i < samples.length; i++) {
                int v = Math.round(samples[i] * gain);
                if (v > 32767) v = 32767;
                else if (v < -32768) v = -32768;
                samples[i] = (short) v;
            }
        }
        if (samples != null && filterEnabled) {
            micFilter.applyGain(samples);
        }
        // A null frame still reaches AudioUtil.onInput and the callback; only the gain and filter
        // steps check for null.
        AudioUtil.onInput(samples);
        if (callback != null) {
            callback.accept(samples);
        }
    }

    /** 扬声器回放：AGC/限幅、2.5x 增益，峰值超过 22000 时软削波 */
    public final void playNormalized(short[] samples) {
        // Holds the instance lock like the other speaker methods, so the AGC and limiter fields
        // are advanced by one thread at a time.
        synchronized (this) {
            AudioTrack track = speakerTrack;
            if (speakerStarted && track != null && samples != null && samples.length != 0) {
                int length = samples.length;
                short[] out = new short[length];
                // Volume applies only when the limiter is off; with filterEnabled the limiter gain
                // takes the place of playbackGain.
                float gain = playbackGain;
                for (int i = 0; i < samples.length; i++) {
                    float sample = samples[i];
                    if (agcEnabled) {
                        sample = processAgc(sample);
                    }
                    if (filterEnabled) {
                        float abs = Math.abs(sample);
                        limiterEnvelope += (abs - limiterEnvelope) * (abs > limiterEnvelope ? LIM_ATTACK : LIM_DECAY);
                        float target = 1.0f;
                        // An envelope below 1 keeps the target at 1, which avoids dividing 7000 by
                        // a near-zero value.
                        if (!(limiterEnvelope < LIM_NEAR)) {
                            target = LIM_CEIL / limiterEnvelope;
                        }
                        if (target > LIM_HI) target = LIM_HI;
                        else if (target < LIM_LO) target = LIM_LO;
                        // The gain moves 5% of the way to the clamped target per sample, so most
                        // of a change takes effect within a few tens of samples.
                        limiterGain += (target - limiterGain) * LIM_SMOOTH;
                        sample *= limiterGain;
                    } else if (gain != 1.0f) {
                        sample *= gain;
                    }
                    // Example: a sample of 10000 at unity gain becomes 25000 here, passes the hard
                    // clip, and is later softened by the knee.
                    float scaled = sample * DSP_TARGET;
                    float clipped = -32768.0f;
                    if (scaled > 32767.0f) {
                        clipped = 32767.0f;
                    } else if (!(scaled < -32768.0f)) {
                        clipped = scaled;
                    }
                    out[i] = (short) (int) clipped;
                }
                if (length != 0) {
                    // The frame's largest absolute value decides whether the soft-clip pass is
                    // needed.
                    int peak = 0;
                    for (int i = 0; i < length; i++) {
                        int v = out[i];
                        if (v < 0) v = -v;
                        if (v > peak) peak = v;
                    }
                    // Soft clipping runs only when some sample in this frame exceeds 22000, and
                    // then reshapes only the samples above 22000.
                    if (peak > 22000) {
                        // 超过 22000 的部分按 x/(x+1) 压缩
                        for (int i = 0; i < length; i++) {
                            float v = out[i];
                            float abs = v < 0.0f ? -v : v;
                            if (abs > 22000.0f) {
                                // The excess above 22000 is divided by 10768, the distance to
                                // 32768, and over/(over+1) maps it into 0..0.5. With the 8700
                                // span, outputs stay at or below about 26350. Example: 32767 gives
                                // over of about 1.0 and a knee of about 22000 + 0.5 * 8700 =
                                // 26350.
                                float over = (abs - 22000.0f) / 10768.0f;
                                float knee = over / (over + 1.0f) * 8700.0f + 22000.0f;
                                v = v < 0.0f ? -knee : knee;
                            }
                            if (v > 32767.0f) v = 32767.0f;
                            else if (v < -32768.0f) v = -32768.0f;
                            out[i] = (short) (int) v;
                        }
                    }
                }
                // The processed frame is reported here before the write, even if the write then
                // fails.
                AudioUtil.onOutput(out, VOICE_SAMPLE_RATE);
                try {
                    // Write exceptions are ignored and the return value is not checked, so a
                    // failed frame is just dropped.
                    track.write(out, 0, length);
                } catch (Throwable e) { /* ignore */ }
            }
        }
    }

    /** 扬声器回放；扬声器未启动时先启动 */
    public final synchronized void playWithStart(short[] samples) {
        // An empty frame does not start the speaker, and a null frame throws at the length check.
        // Calling play while holding the same lock is allowed because Java monitors are reentrant.
        if (samples.length != 0 && startSpeaker()) {
            play(samples);
        }
    }

    /** 扬声器回放；仅在扬声器已启动时写入 */
    public final synchronized void play(short[] samples) {
        AudioTrack track = speakerTrack;
        if (speakerStarted && track != null && samples.length != 0) {
            short[] out = applyGain(samples);
            if (filterEnabled) {
                // applyGain may return the caller's array, so it is cloned before the filter
                // changes it in place; a copy that applyGain already made is filtered directly.
                if (out == samples) {
                    out = samples.clone();
                }
                playbackFilter.applyGain(out);
            }
            AudioUtil.onOutput(out, VOICE_SAMPLE_RATE);
            try {
                track.write(out, 0, out.length);
            } catch (Throwable e) { /* ignore */ }
        }
    }

    /** 后台线程释放音效对象 */
    public final void releaseEffects() {
        // The fields are cleared before the release thread starts, so a later startMic sees null
        // and creates fresh effects.
        AutomaticGainControl agc = gainControl;
        NoiseSuppressor ns = noiseSuppressor;
        AcousticEchoCanceler aec = echoCanceler;
        gainControl = null;
        noiseSuppressor = null;
        echoCanceler = null;
        // With nothing to release, no thread is started.
        if (agc == null && ns == null && aec == null) {
            return;
        }
        new Thread(new EffectReleaseTask(ns, agc, aec, 1), "audio-effect-release").start();
    }

    public final synchronized boolean startSpeaker() {
        // Already running: the existing track is reused as is.
        if (speakerStarted && speakerTrack != null) {
            return true;
        }
        try {
            // A leftover track that never reached the started state is released before a new one
            // is made.
            AudioTrack old = speakerTrack;
            if (old != null) {
                old.release();
                speakerTrack = null;
            }
            // The buffer is at least 1920 bytes, which is 960 samples of 16-bit mono, or 120 ms at
            // 8 kHz.
            int minBufferSize = AudioTrack.getMinBufferSize(VOICE_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            speakerTrack = new AudioTrack(AudioManager.STREAM_MUSIC, VOICE_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, 1920), AudioTrack.MODE_STREAM);
            // Construction can succeed with an unusable track. This check turns that into the
            // failure path, which releases the track and returns false.
            if (speakerTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("\u626c\u58f0\u5668\u672a\u521d\u59cb\u5316");
            }
            speakerTrack.play();
            speakerStarted = true;
            return true;
        } catch (Exception e) {
            speakerStarted = false;
            try {
                AudioTrack track = speakerTrack;
                if (track != null) {
                    track.release();
                    speakerTrack = null;
                }
            } catch (Exception ignored) { /* ignore */ }
            Log.e("ARCH", "AudioEngine speaker start failed", e);
            return false;
        }
    }

    /** D-STAR 扬声器：依次尝试 48000/44100/8000 采样率 */
    public final synchronized boolean startDstarSpeaker() {
        // An existing D-STAR track is reused at whatever rate it opened.
        if (dstarTrack != null) {
            return true;
        }
        // The highest rate is tried first; the first track that initializes is kept.
        int[] rates = {48000, 44100, 8000};
        for (int i = 0; i < 3; i++) {
            int rate = rates[i];
            int minBufferSize = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A minimum buffer size of zero or less marks the rate as unsupported, so it is
            // skipped.
            if (minBufferSize > 0) {
                AudioTrack track = null;
                try {
                    // The buffer is at least rate/25*2 bytes, 40 ms of 16-bit mono: 3840 bytes at
                    // 48000.
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(minBufferSize, rate / 25 * 2), AudioTrack.MODE_STREAM);
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        dstarTrack = track;
                        Resampler trackResampler = null;
                        if (rate != VOICE_SAMPLE_RATE) {
                            trackResampler = new Resampler(rate);
                        }
                        resampler = trackResampler;
                        // Resets the filter so gain state from an earlier D-STAR session does not
                        // carry over.
                        dstarFilter.resetGain();
                        track.play();
                        return true;
                    }
                } catch (Throwable e) {
                    if (track != null) {
                        try {
                            track.release();
                        } catch (Throwable ignored) { /* ignore */ }
                    }
                    // After an exception the next rate is tried. A track that was built but did
                    // not initialize falls through to the release below, and the loop goes on.
                    continue;
                }
                try {
                    track.release();
                } catch (Throwable ignored) { /* ignore */ }
            }
        }
        // No rate produced an initialized track; dstarTrack stays null.
        return false;
    }

    public final synchronized void startMic(PcmConsumer callback) {
        // Defaults to the VOICE_COMMUNICATION source, 8 kHz only and no effects.
        startMic(callback, MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
    }

    /**
     * 启动麦克风采集。
     * frontEnd 为 3/4 时优先 8k 采集，其它非 0 值优先 48k；0 固定 8k。
     */
    public final synchronized void startMic(PcmConsumer callback, int audioSource, int frontEnd, boolean useEffects) {
        this.micCallback = callback;
        Log.i("ARCH",
                "AudioEngine startMic cb=" + (callback != null) + " rateCb=" + false
                + " frontEnd=" + frontEnd);
        // A null callback acts as a stop request.
        if (callback == null) {
            stopMicrophone();
            return;
        }
        // The speaker must start first. If it fails, nothing records, though micCallback has
        // already been replaced.
        if (!startSpeaker()) {
            Log.e("ARCH", "AudioEngine startMic: speaker start failed");
            return;
        }
        // Already recording: only the callback changes, and the running recorder keeps its source
        // and rate.
        if (micStarted && recorder != null) {
            return;
        }
        int sampleRate = VOICE_SAMPLE_RATE;
        try {
            // Preferred attempts ask for four times the minimum buffer. Floors are 7680 bytes at
            // 48 kHz (80 ms) and 2560 bytes at 8 kHz (160 ms); the plain 8 kHz paths use a floor
            // of 1280 bytes (80 ms).
            if (frontEnd != 3 && frontEnd != 4) {
                if (frontEnd != 0) {
                    int minBufferSize = AudioRecord.getMinBufferSize(48000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    AudioRecord highRate;
                    // A getMinBufferSize error skips the attempt, so no negative size is passed to
                    // the constructor.
                    if (minBufferSize != AudioRecord.ERROR && minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        highRate = new AudioRecord(audioSource, 48000, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize * 4, 7680));
                    } else {
                        highRate = null;
                    }
                    if (highRate != null && highRate.getState() == AudioRecord.STATE_INITIALIZED) {
                        recorder = highRate;
                        sampleRate = 48000;
                    } else {
                        if (highRate != null) {
                            highRate.release();
                        }
                        int fallbackSize = AudioRecord.getMinBufferSize(VOICE_SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        recorder = new AudioRecord(audioSource, VOICE_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, Math.max(fallbackSize, 1280));
                    }
                } else {
                    int minBufferSize = AudioRecord.getMinBufferSize(VOICE_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    recorder = new AudioRecord(audioSource, VOICE_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 1280));
                }
            } else {
                int minBufferSize = AudioRecord.getMinBufferSize(VOICE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord lowRate;
                if (minBufferSize != AudioRecord.ERROR && minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                    lowRate = new AudioRecord(audioSource, VOICE_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize * 4, 2560));
                } else {
                    lowRate = null;
                }
                if (lowRate != null && lowRate.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder = lowRate;
                } else {
                    if (lowRate != null) {
                        lowRate.release();
                    }
                    int fallbackSize = AudioRecord.getMinBufferSize(48000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    recorder = new AudioRecord(audioSource, 48000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(fallbackSize * 4, 7680));
                    sampleRate = 48000;
                }
            }
            // This single state check covers every branch, fallbacks included. On failure it
            // throws into the catch, and stopMicrophone there releases the recorder.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("\u9ea6\u514b\u98ce\u672a\u521d\u59cb\u5316");
            }
            boolean enableEffects;
            // frontEnd 4 enables effects only when the caller asks and echoCancelEnabled is set. 0
            // and 3 never enable them, and any other value does.
            if (frontEnd == 4 ? useEffects && echoCancelEnabled : frontEnd != 0 && frontEnd != 3) {
                enableEffects = true;
            } else {
                enableEffects = false;
            }
            // Effects are created for every frontEnd except 0 and 3. For frontEnd 4 without
            // useEffects they are created but left disabled.
            if (frontEnd != 0 && frontEnd != 3 || frontEnd == 4 && useEffects && echoCancelEnabled) {
                // The microphone direction and field-dimension calls are made only on API 29 and
                // above, and any failure there is ignored.
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        MicCompat.applyMicDirection(recorder);
                    } catch (Throwable e) { /* ignore */ }
                    try {
                        MicCompat.applyMicFieldDimension(recorder);
                    } catch (Throwable e) { /* ignore */ }
                }
                try {
                    // All three effects attach to the recorder's session. Any exception releases
                    // those already created through releaseEffects, and recording still proceeds.
                    int audioSessionId = recorder.getAudioSessionId();
                    if (NoiseSuppressor.isAvailable()) {
                        NoiseSuppressor suppressor = NoiseSuppressor.create(audioSessionId);
                        noiseSuppressor = suppressor;
                        if (suppressor != null) {
                            suppressor.setEnabled(enableEffects);
                        }
                    }
                    if (AutomaticGainControl.isAvailable()) {
                        AutomaticGainControl control = AutomaticGainControl.create(audioSessionId);
                        gainControl = control;
                        if (control != null) {
                            control.setEnabled(enableEffects);
                        }
                    }
                    if (AcousticEchoCanceler.isAvailable()) {
                        AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioSessionId);
                        echoCanceler = canceler;
                        if (canceler != null) {
                            canceler.setEnabled(enableEffects);
                        }
                    }
                } catch (Throwable e) {
                    releaseEffects();
                }
            }
            recorder.startRecording();
            micStarted = true;
            Log.i("ARCH",
                    "AudioEngine AudioRecord started rate=" + sampleRate + " state=" + recorder.getState()
                    + " recording=" + recorder.getRecordingState());
            // 每帧 10ms：48k 为 480 点，8k 为 160 点
            int frameSamples = sampleRate == 48000 ? 480 : 160;
            // MicReadTask gets this instance, the frame size, frontEnd and the rate actually
            // opened. The thread is stored so stopMicrophone can interrupt it.
            micThread = new Thread(new MicReadTask(this, frameSamples, frontEnd, sampleRate), "mic");
            micThread.start();
        } catch (Throwable e) {
            // Any failure after the recorder was created is undone by stopMicrophone, which also
            // clears micCallback.
            Log.e("ARCH", "AudioEngine microphone create failed", e);
            stopMicrophone();
        }
    }

    /**
     * Stops mic and stream capture, then drops the queued track, the 8 kHz speaker and the D-STAR
     * track. Each released track goes to its own thread, so stop does not wait on the platform.
     */
    public final synchronized void stop() {
        stopMicrophone();
        stopStream();
        // playing is cleared and the queue emptied before the queued track reference is dropped.
        playing = false;
        queue.clear();
        AudioTrack queued = this.track;
        this.track = null;
        if (queued != null) {
            new Thread(new TrackReleaseTask(queued, 2), "audio-queue-release").start();
        }
        // With speakerStarted false, later play calls write nothing until startSpeaker runs again.
        speakerStarted = false;
        AudioTrack track = speakerTrack;
        speakerTrack = null;
        if (track != null) {
            new Thread(new TrackReleaseTask(track, 1), "audio-track-release").start();
        }
        stopDstarSpeaker();
    }

    public final synchronized void stopDstarSpeaker() {
        AudioTrack track = dstarTrack;
        dstarTrack = null;
        resampler = null;
        // Resetting the filter here and in startDstarSpeaker makes each D-STAR session start from
        // fresh gain state.
        dstarFilter.resetGain();
        if (track != null) {
            new Thread(new TrackReleaseTask(track, 0), "dstar-audio-release").start();
        }
    }

    public final synchronized void stopMicrophone() {
        // Clearing micStarted and recorder lets a following startMic build a new recorder.
        micCallback = null;
        micStarted = false;
        AudioRecord rec = recorder;
        recorder = null;
        Thread thread = micThread;
        micThread = null;
        if (thread != null) {
            // The reader is interrupted, not joined, so this returns without waiting for it to
            // end.
            thread.interrupt();
        }
        releaseEffects();
        if (rec != null) {
            new Thread(new RunnableTask(2, rec), "audio-record-release").start();
        }
    }

    /** 按设置取麦克风增益 txDb、音量 rxDb 与 AGC 开关 */
    public final void applyState() {
        // Converted on every call: a txDb of 6 gives a micGain of about 2.0, and 0 keeps 1.0.
        micGain = dbToGain(settings.getTxDb());
        playbackGain = dbToGain(settings.getRxDb());
        boolean agc = settings.isAgc();
        agcEnabled = agc;
        // One AGC setting switches both the noise gate and the limiter and filter stages.
        filterEnabled = agc;
    }

    /** 清除 AGC、限幅与滤波器的内部状态 */
    public final void resetState() {
        // Restores the same starting values as the field initializers.
        agcLevelState = 0f;
        agcEnvelope = 0f;
        agcThreshold = 250f;
        agcSmoothGain = 1.0f;
        agcTarget = 1f;
        limiterEnvelope = 0f;
        limiterGain = 1.0f;
        micFilter.resetGain();
        playbackFilter.resetGain();
        streamFilter.resetGain();
        queueFilter.resetGain();
    }

    public static void scaleSamples(short[] samples, float gain) {
        // Delegates to AudioPipeline.scaleSamples with the same arguments.
        AudioPipeline.scaleSamples(samples, gain);
    }

    /** 以 48k 采集麦克风，按 rate 每 20ms 一帧交给 listener（RadioTask 2） */
    public final synchronized boolean startStream(PcmConsumer listener, int rate) {
        // Any previous stream is stopped first, so at most one stream recorder is held.
        stopStream();
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Capture is fixed at 48000 Hz with VOICE_COMMUNICATION; the requested rate is only
            // stored as targetRate.
            AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize * 4, 7680));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                return false;
            }
            // These fields are set before recording and the task thread start; 960 samples is 20
            // ms at 48 kHz.
            sourceRate = 48000;
            targetRate = rate;
            recordFrameSize = 960;
            this.listener = listener;
            audioRecord = rec;
            active = true;
            rec.startRecording();
            new Thread(new RadioTask(this, rec, 2), "mic-stream").start();
            return true;
        } catch (Throwable e) {
            Log.e("ARCH", "AudioEngine stream start failed", e);
            // stopStream clears active and releases the recorder if it was already stored.
            stopStream();
            return false;
        }
    }

    public final synchronized void stopStream() {
        // Clears the flag and listener before handing the recorder to a release thread.
        active = false;
        listener = null;
        AudioRecord rec = audioRecord;
        audioRecord = null;
        if (rec != null) {
            new Thread(new RunnableTask(2, rec), "audio-record-release").start();
        }
    }

    /** 排队回放一帧（RadioTask 3）；回放线程未运行或采样率不同时先按 rate 打开音轨 */
    public final synchronized void enqueue(short[] frame, int rate) {
        // Null or empty frames are ignored and never open a track.
        if (frame == null || frame.length == 0) {
            return;
        }
        AudioTrack current = track;
        // Reopens when nothing is playing, the track is gone or its rate differs. Example: an 8000
        // Hz frame while the track runs at 48000 opens a new track, and frames queued for the old
        // one are dropped.
        if (!playing || current == null || current.getSampleRate() != rate) {
            playing = false;
            track = null;
            queue.clear();
            if (current != null) {
                new Thread(new TrackReleaseTask(current, 2), "audio-queue-release").start();
            }
            int minBufferSize = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least rate/5*2 bytes, 200 ms: 3200 bytes at 8000.
            AudioTrack opened = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, rate / 5 * 2), AudioTrack.MODE_STREAM);
            // On init failure this frame is dropped and playing stays false, so the next call
            // tries again.
            if (opened.getState() != AudioTrack.STATE_INITIALIZED) {
                opened.release();
                return;
            }
            opened.play();
            // The frame that opened the track sets playFrameSize.
            playFrameSize = frame.length;
            track = opened;
            playing = true;
            new Thread(new RadioTask(this, opened, 3), "audio-queue").start();
        }
        // A copy is queued, so the caller may reuse its array right away.
        queue.offer(frame.clone());
    }

    public final boolean writeFrame(AudioTrack sink, short[] frame) {
        // True when write returns no error code; a short write of fewer samples still counts as
        // success.
        return sink.write(frame, 0, frame.length) >= 0;
    }
}
