package cn.pelredex.nrl;

/** HBP 客户端事件回调 */
public interface ProtocolListener {
    /**
     * These may be called on HbpClient worker threads. onCallEnd is called from the watchdog loop.
     */
    void onVoiceFrame(byte[] bytes);

    void onLog(String value);

    void onStateChanged(int code, String message);

    void onCallStart(int sourceID, int talkGroup);

    /** 一次通话结束：源 ID、目标 ID、持续秒数 */
    void onCallEnd(int sourceID, int talkGroup, int durationSec);
}
