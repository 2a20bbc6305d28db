/*
 * Callbacks through which a client reports its state, per-stream voice PCM, online lists, room
 * summaries and log lines.
 */
package cn.pelredex.nrl;

import java.util.List;

public interface FmoListener {
    void onFmoState(int state, String summary);
    void onHqVoice(int streamId, String src, short[] pcm);
    void onFmoOnline(List items);
    void onFmoAppOnline(List items);
    void onFmoVoice(int streamId, String src, short[] pcm);
    void onRooms(String summary);
    void onFmoLog(String msg);
}
