package cn.pelredex.nrl;

/** HBP 客户端事件回调 */
public interface ProtocolListener {
    /**
     * These may be called on HbpClient worker threads. onTiming is called from the watchdog loop.
     */
    void onBytes(byte[] bytes);

    void onString(String value);

    void onCode(int code, String remoteDeviceId);

    void onValues(int sourceID, int talkGroup);

    /** 一次通话结束：源 ID、目标 ID、持续秒数 */
    void onTiming(int sourceID, int talkGroup, int durationSec);
}
