/* Stand-in for pjsua2's AudDevManager (pjsip's SWIG Java binding, not served on Maven Central): the sound device, one port (0) of the conference bridge for capture and playback. */
package org.pjsip.pjsua2;

public class AudDevManager {
    final AudioMedia device = new AudioMedia(0);

    public AudioMedia getCaptureDevMedia() throws Exception { return device; }
    public AudioMedia getPlaybackDevMedia() throws Exception { return device; }
}
