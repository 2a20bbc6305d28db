/*
 * Immutable server entry whose constructor replaces bad input with defaults: empty id and comment,
 * a default name, and a trimmed host. A port outside 1..65535, such as 0 or 70000, becomes 60050.
 */
package cn.pelredex.nrl;

public final class ServerConfig {
    public final String id;
    public final String name;
    public final String host;
    public final int port;
    public final String comment;

    public ServerConfig(String id, String name, String host, int port, String comment) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "NRL 服务器" : name;
        this.host = host == null ? "" : host.trim();
        this.port = port <= 0 || port > 65535 ? 60050 : port;
        this.comment = comment == null ? "" : comment;
    }
}
