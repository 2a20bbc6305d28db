package cn.pelredex.nrl;

/** A host name or address with its port, as NrlDirectory.parseHostPort and SipClient split them. */
public final class HostPort {
    public final int port;
    public final String host;

    public HostPort(int port, String host) {
        this.port = port;
        this.host = host;
    }
}
