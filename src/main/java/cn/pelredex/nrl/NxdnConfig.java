package cn.pelredex.nrl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * NXDN reflector list, downloaded as nxdn-servers.json: an array of {"id","name","host","port"}.
 * Rows are {id, name, host, port}, like ServerRegistry's; P25Config and YsfConfig read the same form.
 */
public abstract class NxdnConfig {
    public static volatile String[][] servers = new String[0][];

    public static String[][] parseServers(String json) {
        return parseServers(json, 41400);
    }

    /** Rows need a non-empty id, name and host; the port is a number or numeric string. Null when none. */
    static String[][] parseServers(String json, int defaultPort) {
        try {
            ArrayList<String[]> rows = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String id = o.has("id") ? o.get("id").getAsString().trim() : "";
                String name = o.has("name") ? o.get("name").getAsString().trim() : "";
                String host = o.has("host") ? o.get("host").getAsString().trim() : "";
                int port = o.has("port") ? o.get("port").getAsInt() : defaultPort;
                if (!id.isEmpty() && !name.isEmpty() && !host.isEmpty() && port > 0 && port <= 65535) {
                    rows.add(new String[]{id, name, host, String.valueOf(port)});
                }
            }
            return rows.isEmpty() ? null : rows.toArray(new String[0][]);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
