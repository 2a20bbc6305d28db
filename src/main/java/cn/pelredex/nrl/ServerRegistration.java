package cn.pelredex.nrl;

/** The FMO server as the registry's ping reply describes it: MQTT broker, authorizer and clock offset. */
public final class ServerRegistration {
    public int serverUid;
    public String serverCallsign;
    /** base64url certificate fingerprint. */
    public String fingerprint;
    public String host;
    public int port;
    public String authHost;
    public int authPort;
    /** Server clock minus ours, ms. */
    public long clockOffset;
}
