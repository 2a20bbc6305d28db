package cn.pelredex.nrl;

/** Receives decoded voice PCM from a protocol client. */
public interface VoiceListener {
    void onVoiceData(short[] pcm);
}
