package cn.pelredex.nrl;

/** One MQTT control packet as read: its type (first byte >> 4) and the body after the remaining length. */
public final class MqttPacket {
    public int type;
    public byte[] body;
}
