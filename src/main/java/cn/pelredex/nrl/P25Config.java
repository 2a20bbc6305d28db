package cn.pelredex.nrl;

/** P25 reflector list, downloaded as p25-servers.json; same form as NxdnConfig. */
public abstract class P25Config {
    public static volatile String[][] servers = new String[0][];

    public static String[][] parseServers(String json) {
        return NxdnConfig.parseServers(json, 41000);
    }
}
