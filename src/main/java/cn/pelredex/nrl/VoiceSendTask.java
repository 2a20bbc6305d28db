/*
 * Runnable that wraps each transmitted frame. It lays the fields into a fresh buffer at fixed
 * offsets and sends it while holding the session's sendLock, so only one send runs at a time. Send
 * failures go to the session's status instead of being thrown.
 */
package cn.pelredex.nrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one 100-byte DCS voice packet built from the session's snapshot: RPT2/RPT1/YOUR/MY
 * callsigns, a stream id fixed for the transmission (the counter value at its first frame),
 * packet id seq % 21 (| 0x40 on the last), the 9-byte AMBE frame, slow data and the counter.
 */
public final class VoiceSendTask implements Runnable {
    /**
     * Slow-data triplets: the first goes into frames whose packet id is 0, the second into every
     * other frame.
     */
    private static final byte[] SLOW_SYNC = {0x55, 0x2D, 0x16};
    private static final byte[] SLOW_IDLE = {0x16, 0x29, (byte) 0xF5};

    public final DStarSession session;
    public final String localCall, remoteCall, myCall;
    public final int txCount, seq;
    public final boolean last;
    public final byte[] frame;
    public final DatagramSocket socket;
    public final InetAddress address;
    public final int port;

    public VoiceSendTask(DStarSession session, String localCall, String remoteCall, String myCall, int txCount, int seq,
                         boolean last, byte[] frame, DatagramSocket socket, InetAddress address, int port) {
        this.session = session;
        this.localCall = localCall;
        this.remoteCall = remoteCall;
        this.myCall = myCall;
        this.txCount = txCount;
        this.seq = seq;
        this.last = last;
        this.frame = frame;
        this.socket = socket;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        byte[] p = new byte[100];
        // Bytes 0-3 hold the ASCII tag "0001"; bytes 4-6 stay zero.
        p[0] = '0'; p[1] = '0'; p[2] = '0'; p[3] = '1';
        // The four callsign fields start at 7, 15, 23 and 31, eight bytes apart.
        DStarSession.writeCallsign(p, 7, remoteCall);
        DStarSession.writeCallsign(p, 15, localCall);
        DStarSession.writeCallsign(p, 23, "CQCQCQ");
        DStarSession.writeCallsign(p, 31, myCall);
        p[39] = p[40] = p[41] = p[42] = ' ';
        // Example: txCount 1004 at seq 5 gives 1004 - 5 + 1 = 1000. The result is masked to 16
        // bits and stored low byte first in 43-44.
        int stream = (txCount - seq + 1) & 0xFFFF;
        p[43] = (byte) stream;
        p[44] = (byte) (stream >> 8);
        // Ids cycle through 0..20, so seq 21 gives 0 and seq 44 gives 2. On the last frame bit
        // 0x40 is added, turning id 2 into 0x42.
        int id = seq % 21;
        p[45] = (byte) (last ? id | 0x40 : id);
        // Copies at most 9 bytes; a shorter frame leaves the rest of 46-54 zero.
        System.arraycopy(frame, 0, p, 46, Math.min(9, frame.length));
        System.arraycopy(id == 0 ? SLOW_SYNC : SLOW_IDLE, 0, p, 55, 3);
        // The counter is stored low byte first over 58-60, so only its low 24 bits go out.
        p[58] = (byte) txCount;
        p[59] = (byte) (txCount >> 8);
        p[60] = (byte) (txCount >> 16);
        // Byte 61 is 1; bytes 62-99 remain zero.
        p[61] = 1;
        try {
            synchronized (session.sendLock) {
                socket.send(new DatagramPacket(p, p.length, address, port));
            }
        } catch (Exception e) {
            // The exception is reported on the status line and does not leave run().
            session.postStatus("D-STAR 发送失败: " + e.getMessage());
        }
    }
}
