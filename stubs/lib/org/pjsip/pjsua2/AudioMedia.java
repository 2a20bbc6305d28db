/* Stand-in for pjsua2's AudioMedia (pjsip's SWIG Java binding, not served on Maven Central): a port of the conference bridge; links between ports are kept, no samples flow (plain media). */
package org.pjsip.pjsua2;

public class AudioMedia {
    final int portId;
    final java.util.Set<AudioMedia> sinks = java.util.concurrent.ConcurrentHashMap.newKeySet();

    AudioMedia(int portId) { this.portId = portId; }

    public int getPortId() { return portId; }
    public void startTransmit(AudioMedia sink) throws Exception { sinks.add(sink); }
    public void stopTransmit(AudioMedia sink) throws Exception { sinks.remove(sink); }
}
