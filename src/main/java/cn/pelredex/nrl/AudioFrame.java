package cn.pelredex.nrl;

/**
 * One received voice-room packet in the playout queue. source and sourceId both hold the sender's
 * id; ending marks a forced decoder reset; frames counts the frames lost just before it.
 */
public final class AudioFrame {
    public final int source;
    public final int sourceId;
    public final String callsign;
    public final byte[] data;
    public final int timestamp;
    public final boolean ending;
    public final int frames;
    public final int generation;

    public AudioFrame(int source, String callsign, byte[] data, int timestamp, boolean ending, int frames, int generation) {
        this.source = source;
        this.sourceId = source;
        this.callsign = callsign;
        this.data = data;
        this.timestamp = timestamp;
        this.ending = ending;
        this.frames = frames;
        this.generation = generation;
    }
}
