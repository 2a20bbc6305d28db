package cn.pelredex.nrl;

/**
 * NRL's link to the 16 kHz voice pipeline: playback opens when the NRL server connects and closes
 * when it drops (ActivityActionTask 0/1).
 */
public final class RadioLink {
    public final AudioPipeline audio;

    public RadioLink(AudioPipeline audio) {
        this.audio = audio;
    }

    /** Opens playback, so room voice plays from its first frame. */
    public void connect() {
        audio.startPlayback();
    }

    public void disconnect() {
        audio.stopPlayback();
    }
}
