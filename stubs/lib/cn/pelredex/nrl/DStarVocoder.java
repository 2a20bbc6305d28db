/*
 * Stand-in for the D-STAR AMBE vocoder (no AMBE codec is served on Maven Central): 9-byte frames
 * per 160 samples (20 ms) of 8 kHz PCM, in the same plain loudness-and-pitch form as the MD-380
 * stand-in, whose coder it uses.
 */
package cn.pelredex.nrl;

import com.z3.dmr.net.vocoder.Md380Vocoder;

public final class DStarVocoder {
    private final Md380Vocoder codec = new Md380Vocoder(null);

    /** One 9-byte frame to 160 samples. */
    public short[] decode(byte[] ambe) {
        return codec.decode(ambe, 9);
    }

    /** 160 samples to one 9-byte frame. */
    public byte[] encode(short[] pcm) {
        return codec.encode(pcm, 9);
    }

    public void reset() {
        codec.reset();
    }
}
