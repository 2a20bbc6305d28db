/*
 * Holds one encoded frame's type code and its payload bytes, stored exactly as passed.
 */
package cn.pelredex.nrl;

public final class EncodedFrame {
    public final int frameType;
    public final byte[] payload;
    public EncodedFrame(int frameType, byte[] payload) { this.frameType = frameType; this.payload = payload; }
}
