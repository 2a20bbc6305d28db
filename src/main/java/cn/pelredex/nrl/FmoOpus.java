/*
 * Wraps one native mono Opus encoder and decoder pair from the archvocoder library behind
 * synchronized methods. The constructor creates both handles only when the library loaded and the
 * rate is one of five Opus rates. Each codec call then checks its handle and the frame length
 * against isValidFrameSize before reaching native code, and it turns a zero handle, empty input or
 * any native Throwable into null. After release zeroes the handles, the codec calls return null
 * and setBitrate does nothing.
 */
package cn.pelredex.nrl;

/** Opus 编解码上下文（原生编码器/解码器句柄）。
 *  所有方法加锁，避免并发时串用或重复释放同一句柄。 */
public final class FmoOpus {
    /**
     * Set once at class load and false when loading throws; the handles then stay 0, so no codec
     * call reaches native code.
     */
    public static final boolean libraryLoaded;
    static {
        boolean ok = false;
        try { System.loadLibrary("archvocoder"); ok = true; } catch (Throwable t) { }
        libraryLoaded = ok;
    }

    public long encoderHandle;
    public long decoderHandle;
    public final int sampleRate;

    /** 建单声道编解码器；库未加载或采样率不支持时句柄保持 0。 */
    public FmoOpus(int rate) {
        sampleRate = rate;
        if (!libraryLoaded) return;
        if (rate != 8000 && rate != 12000 && rate != 16000 && rate != 24000 && rate != 48000) return;
        // If either native create throws, both handles go back to 0 and the object acts as having
        // no codec.
        try { encoderHandle = nativeCreateEncoder(rate, 1); decoderHandle = nativeCreateDecoder(rate, 1); }
        catch (Throwable t) { encoderHandle = 0; decoderHandle = 0; }
    }

    /** 释放原生句柄（幂等）。 */
    public final synchronized void release() {
        // Each handle is zeroed even when its native destroy throws, so a second call skips it.
        if (encoderHandle != 0) { try { nativeDestroyEncoder(encoderHandle); } catch (Throwable ignore) {} encoderHandle = 0; }
        if (decoderHandle != 0) { try { nativeDestroyDecoder(decoderHandle); } catch (Throwable ignore) {} decoderHandle = 0; }
    }

    /** 解码 Opus 包为 16 位 PCM；frameNumber 为该帧的采样数。 */
    public final synchronized short[] decode(int frameNumber, byte[] opusBytes) {
        if (decoderHandle == 0 || opusBytes == null || opusBytes.length == 0) return null;
        // frameNumber must be an exact Opus frame length for this rate; at 16000 Hz the accepted
        // counts are 40, 80, 160, 320, 640 and 960.
        if (!isValidFrameSize(sampleRate, frameNumber)) return null;
        try { return nativeDecode(decoderHandle, opusBytes, frameNumber); } catch (Throwable t) { return null; }
    }

    /** 前向纠错解码：frameNumber 为要恢复的帧的采样数。 */
    public final synchronized short[] decodeFec(int frameNumber, byte[] opusBytes) {
        if (decoderHandle == 0 || opusBytes.length == 0 || !isValidFrameSize(sampleRate, frameNumber)) return null;
        try { return nativeDecodeFec(decoderHandle, opusBytes, frameNumber); } catch (Throwable t) { return null; }
    }

    /** 丢包隐藏：不依赖载荷合成一帧。 */
    public final synchronized short[] decodePlc(int frameNumber) {
        if (decoderHandle == 0 || !isValidFrameSize(sampleRate, frameNumber)) return null;
        try { return nativeDecodePlc(decoderHandle, frameNumber); } catch (Throwable t) { return null; }
    }

    /** 编码一帧 16 位 PCM，返回 Opus 包。 */
    public final synchronized byte[] encode(short[] pcm16) {
        // The array length itself is the frame size, so a 20 ms frame at 48000 Hz must hold
        // exactly 960 samples.
        if (encoderHandle == 0 || pcm16 == null || !isValidFrameSize(sampleRate, pcm16.length)) return null;
        try { return nativeEncode(encoderHandle, pcm16, pcm16.length); } catch (Throwable t) { return null; }
    }

    /** 是否为该采样率下 2.5/5/10/20/40/60ms 的合法 Opus 帧长。 */
    public static boolean isValidFrameSize(int sampleRate, int samples) {
        int[] frameNs = {2500, 5000, 10000, 20000, 40000, 60000};
        for (int fn : frameNs) {
            // Durations are in microseconds, so the product is divided by one million: at 8000 Hz,
            // 2500 gives 20 samples and 60000 gives 480. The long cast keeps 48000 * 60000 from
            // overflowing int.
            long size = (long) sampleRate * fn / 1000000L;
            if (size == samples) return true;
        }
        return false;
    }

    /** 自检：解码 55 字节 opus 包为 20ms 采样数，验证库可用且解码正常。 */
    public final synchronized boolean selfTest() {
        try {
            final String hex = "10c27217227464834 1ceebc92b509a387d63 e1e75a5ba0f859dd883bc03 cf4bea47e8ef114 a2d4f080a57a1e6aeb227e8c605 fef27d2bd";
            // Whitespace is stripped first, and each remaining pair of characters is then parsed
            // as one hex byte.
            String h = hex.replaceAll("\\s", "");
            byte[] opus = new byte[h.length() / 2];
            for (int i = 0; i < opus.length; i++) opus[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
            short[] pcm = decode(sampleRate / 50, opus);   // 20ms 采样数
            return pcm != null && pcm.length > 0;
        } catch (Throwable t) { return false; }
    }

    /** 运行时改编码码率（bps，限制在 6000~510000）。句柄空直接忽略。 */
    public final synchronized void setBitrate(int bps) {
        if (encoderHandle == 0) return;
        // Out-of-range values are clamped, not rejected: 4000 becomes 6000 and 600000 becomes
        // 510000.
        try { nativeSetBitrate(encoderHandle, Math.max(6000, Math.min(510000, bps))); } catch (Throwable ignore) {}
    }

    private static native long nativeCreateEncoder(int sampleRate, int channels);
    private static native long nativeCreateDecoder(int sampleRate, int channels);
    private static native void nativeDestroyEncoder(long e);
    private static native void nativeDestroyDecoder(long d);
    private static native byte[] nativeEncode(long e, short[] pcm, int sampleCount);
    private static native short[] nativeDecode(long d, byte[] opus, int sampleCount);
    private static native short[] nativeDecodeFec(long d, byte[] opus, int sampleCount);
    private static native short[] nativeDecodePlc(long d, int sampleCount);
    private static native void nativeSetBitrate(long e, int bps);
}
