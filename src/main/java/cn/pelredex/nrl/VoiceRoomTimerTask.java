package cn.pelredex.nrl;

/**
 * Voice-room timers on the main looper. Kind 0 runs 220 ms after a PTT press that the server has
 * not answered yet and sends the press again, every 220 ms, until a floor reply or the release
 * removes it. Kind 1 is the 30 s presence heartbeat, which also refreshes the member list.
 */
public final class VoiceRoomTimerTask implements Runnable {
    public final DuplexVoiceSession session;
    public final int kind;

    public VoiceRoomTimerTask(DuplexVoiceSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!session.connected) return;
        if (kind == 0) {
            if (!session.pttHeld || session.floorGranted) return;
            session.sendPttState(true);
            session.mainHandler.postDelayed(this, 220);
            return;
        }
        session.sendPresence();
        session.heartbeatHandler.postDelayed(this, 30000L);
    }
}
