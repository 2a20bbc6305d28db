package cn.pelredex.nrl;

/**
 * Ties one UDP voice client to the voice-room connection that started it: the client delivers
 * audio and reports only while generation still equals the session's connectGeneration.
 */
public final class UdpOwner {
    public final int generation;
    public final DuplexVoiceSession session;

    public UdpOwner(int generation, DuplexVoiceSession session) {
        this.generation = generation;
        this.session = session;
    }

    /** rtt is the heartbeat echo time; it feeds the session's RTT average and the signal line. The
     * loss counts are already in the stats packet the client sends. */
    public void onUdpStats(long rtt, int lost, int reordered) {
        if (generation != session.connectGeneration) return;
        DuplexVoiceSession.updateRtt(session, rtt);
        RadioActions actions = session.listener;
        if (actions != null) MainActivity.runOnUi(actions.activity, new VoiceTransportTask(actions, true, 1));
    }
}
