package cn.pelredex.nrl;

/** Receives one frame of 16-bit PCM. */
public interface PcmConsumer {
    void accept(short[] pcm);
}
