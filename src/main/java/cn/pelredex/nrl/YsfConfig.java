package cn.pelredex.nrl;

/** YSF reflector list, downloaded as ysf-servers.json; same form as NxdnConfig. */
public abstract class YsfConfig {
    public static volatile String[][] servers = new String[0][];

    public static String[][] parseServers(String json) {
        return NxdnConfig.parseServers(json, 42000);
    }
}
