/*
 * Builds a server list by merging a built-in default, user-defined entries kept in
 * SharedPreferences and a directory fetched over HTTPS. Before reading the custom entries,
 * loadServers runs a chain of one-time preference migrations, each gated by its own boolean flag,
 * and later blocks overwrite keys that earlier ones set. refreshDirectory swaps the shared servers
 * list, which loadServers copies under the same lock. loadServers merges everything through
 * addServer, so the earliest entry for a given id, or for a given host and port, wins.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NrlDirectory {
    /**
     * Added first by loadServers, so no custom or directory entry with the same id, or the same
     * host and port, can replace it.
     */
    public static final ServerConfig DEFAULT_SERVER =
            new ServerConfig("arch-46002", "ARCH-46002业余无线电融合中枢", "203.0.113.10", 60050, "");
    /**
     * Servers from the last successful directory fetch; replaced wholesale and read only while
     * holding this list's own monitor.
     */
    public static final ArrayList servers = new ArrayList();
    /**
     * Wall-clock millis of the last background start. It is zero until then, so the first
     * refreshThenRun call with a context starts a thread.
     */
    public static volatile long lastRefreshTime;

    // Each line: name|host[:port]|port[|extra]
    public static void parseServerList(String data, ArrayList output) {
        // Null or blank input adds nothing; lines are split on \n only, and trim removes any
        // trailing \r.
        if (data != null && !data.trim().isEmpty()) {
            String[] lines = data.split("\\n");
            int count = lines.length;
            for (int i = 0; i < count; i++) {
                // Limit -1 keeps empty trailing fields, so "name|host|" still has three parts and
                // its port falls back to 60050.
                String[] parts = lines[i] == null ? new String[0] : lines[i].trim().split("\\|", -1);
                if (parts.length >= 3) {
                    String label = parts[0].trim();
                    String endpoint = parts[1].trim();
                    // The third field is the default port, and a port inside the host field
                    // overrides it. "Home|h:7000|60050" gives host h, port 7000 and id
                    // custom:h:7000, while "Home|h|x" gives port 60050.
                    HostPort hp = parseHostPort(parsePort(60050, parts[2]), endpoint);
                    // A host that ends up empty, as from a blank field or "[]", drops the line.
                    if (!hp.host.isEmpty()) {
                        // An empty label falls back to the host, and a fourth field, if present,
                        // is passed untrimmed; any fields after it are ignored.
                        ServerConfig server = new ServerConfig(
                                "custom:" + hp.host.toLowerCase(Locale.US) + ":" + hp.port,
                                label.isEmpty() ? hp.host : label,
                                hp.host,
                                hp.port,
                                parts.length > 3 ? parts[3] : ""
                        );
                        addServer(output, server);
                    }
                }
            }
        }
    }

    /**
     * Skips a null server, an empty host, or a match on id or on host (ignoring case) plus port,
     * so the first entry added keeps its place.
     */
    public static void addServer(ArrayList list, ServerConfig server) {
        if (server == null || server.host.isEmpty()) {
            return;
        }
        boolean exists = false;
        int count = list.size();
        int i = 0;
        while (i < count) {
            ServerConfig item = (ServerConfig) list.get(i);
            if (item.id.equals(server.id) || (item.host.equalsIgnoreCase(server.host) && item.port == server.port)) {
                exists = true;
                break;
            }
            i++;
        }
        if (!exists) {
            list.add(server);
        }
    }

    /**
     * Returns a new list ordered as default server, custom servers, then directory servers. With a
     * null context no migration runs and only the default and directory servers are returned.
     */
    public static ArrayList loadServers(Context context) {
        ArrayList result = new ArrayList();
        addServer(result, DEFAULT_SERVER);
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
                String talkgroups = prefs.getString("bmTalkgroups", "");
                // Only this exact old talkgroup value is replaced, together with the static and
                // selected talkgroups; any edited value is left alone.
                if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(talkgroups)) {
                    prefs.edit()
                            .putString("bmTalkgroups", "460451:\u54c8\u5e02\u7ec4,46001:\u4e2d\u56fd\u7ec4,46002:\u4e8c\u533a\u7ec4,46020:\u5e7f\u5dde\u7ec4")
                            .putString("bmStaticTgs", "460451,46001,46002,46020")
                            .putString("bmTg", "460451")
                            .apply();
                }
                String aprsComment = prefs.getString("aprsComment", "");
                // Null, empty or the old English comment is replaced; any other comment is kept.
                if (aprsComment == null || aprsComment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(aprsComment)) {
                    prefs.edit().putString("aprsComment", "ARCH\u4e1a\u4f59\u65e0\u7ebf\u7535\u878d\u5408\u4e2d\u67a2").apply();
                }
                if (!prefs.contains("dstarModule")) {
                    prefs.edit().putString("dstarModule", "A").apply();
                }
                // Fills blank callsign, dmrid (also when "0") and essid from the per-mode keys via
                // RadioSettings.firstNonBlank, then marks the step done even if nothing was found.
                if (!prefs.getBoolean("unifiedIdentity_v1", false)) {
                    String callsign = prefs.getString("callsign", "");
                    if (callsign == null || callsign.trim().isEmpty()) {
                        callsign = RadioSettings.firstNonBlank(
                                prefs.getString("dstarCallsign", ""),
                                prefs.getString("ysfCallsign", ""),
                                prefs.getString("bmCallsign", "")
                        );
                        if (!callsign.isEmpty()) {
                            prefs.edit().putString("callsign", callsign).apply();
                        }
                    }
                    String dmrId = prefs.getString("dmrid", "");
                    if (dmrId == null || dmrId.trim().isEmpty() || "0".equals(dmrId.trim())) {
                        dmrId = RadioSettings.firstNonBlank(
                                prefs.getString("bmId", ""),
                                prefs.getString("dstarId", "")
                        );
                        if (!dmrId.isEmpty()) {
                            prefs.edit().putString("dmrid", dmrId).apply();
                        }
                    }
                    String essid = prefs.getString("essid", "");
                    if (essid == null || essid.trim().isEmpty()) {
                        essid = RadioSettings.firstNonBlank(prefs.getString("bmEssid", ""));
                        if (!essid.isEmpty()) {
                            prefs.edit().putString("essid", essid).apply();
                        }
                    }
                    prefs.edit().putBoolean("unifiedIdentity_v1", true).apply();
                }
                // Runs after the step above, so the shared values are copied into each per-mode
                // key that is still blank. A blank or "0" bmId takes dmrid, and a blank bmEssid
                // takes essid, or "1" when essid is empty.
                if (!prefs.getBoolean("independentIdentity_v2", false)) {
                    String callsign = prefs.getString("callsign", "").trim();
                    String dmrId = prefs.getString("dmrid", "").trim();
                    String essid = prefs.getString("essid", "").trim();
                    SharedPreferences.Editor editor = prefs.edit();
                    if (prefs.getString("dstarCallsign", "").trim().isEmpty()) {
                        editor.putString("dstarCallsign", callsign);
                    }
                    if (prefs.getString("ysfCallsign", "").trim().isEmpty()) {
                        editor.putString("ysfCallsign", callsign);
                    }
                    if (prefs.getString("bmCallsign", "").trim().isEmpty()) {
                        editor.putString("bmCallsign", callsign);
                    }
                    if (prefs.getString("bmId", "").trim().isEmpty() || "0".equals(prefs.getString("bmId", "").trim())) {
                        editor.putString("bmId", dmrId);
                    }
                    if (prefs.getString("bmEssid", "").trim().isEmpty()) {
                        editor.putString("bmEssid", essid.isEmpty() ? "1" : essid);
                    }
                    editor.putBoolean("independentIdentity_v2", true).apply();
                }
                // Hides showDstar and showYsf. On a first run, the autoConnectModes_v1 and
                // associationAllModes_v1 blocks below turn them back on, so block order decides
                // the final values.
                if (!prefs.getBoolean("showModes250_v1", false)) {
                    prefs.edit()
                            .putString("showDstar", "0")
                            .putString("showYsf", "0")
                            .putString("modeYsf", "0")
                            .putBoolean("showModes250_v1", true)
                            .apply();
                }
                if (!prefs.getBoolean("nxdnDefault46002_v1", false)) {
                    // A blank nxdnServer or either of two older values becomes NXDN-46002; any
                    // other choice stays.
                    String server = prefs.getString("nxdnServer", "").trim();
                    SharedPreferences.Editor editor = prefs.edit();
                    if (server.isEmpty() || "NXDN-46001".equalsIgnoreCase(server) || "NXDN-46045".equalsIgnoreCase(server)) {
                        editor.putString("nxdnServer", "NXDN-46002");
                    }
                    editor.putBoolean("nxdnDefault46002_v1", true).apply();
                }
                if (!prefs.getBoolean("autoConnectModes_v1", false)) {
                    prefs.edit()
                            .putString("showDigital", "1")
                            .putString("dmrAuto", "1")
                            .putString("autoDigital", "1")
                            .putString("showYsf", "1")
                            .putString("modeYsf", "1")
                            .putString("autoYsf", "1")
                            .putBoolean("autoConnectModes_v1", true)
                            .apply();
                }
                // Reads showYsf after the block above wrote it, so on a first run autoYsf and
                // modeYsf end up "1".
                if (!prefs.getBoolean("ysfAutoLogin_v2", false)) {
                    boolean showYsf = "1".equals(prefs.getString("showYsf", "1"));
                    SharedPreferences.Editor editor = prefs.edit();
                    if (showYsf) {
                        editor.putString("autoYsf", "1").putString("modeYsf", "1");
                    }
                    editor.putBoolean("ysfAutoLogin_v2", true).apply();
                }
                // Turns on the show, mode and auto flags of every listed mode; the next two blocks
                // then narrow some of them.
                if (!prefs.getBoolean("associationAllModes_v1", false)) {
                    prefs.edit()
                            .putString("showDigital", "1")
                            .putString("modeDigital", "1")
                            .putString("autoDigital", "1")
                            .putString("dmrAuto", "1")
                            .putString("showAnalog", "1")
                            .putString("modeAnalog", "1")
                            .putString("autoAnalog", "1")
                            .putString("showBm", "1")
                            .putString("autoBm", "1")
                            .putString("showDstar", "1")
                            .putString("autoDstar", "1")
                            .putString("showYsf", "1")
                            .putString("modeYsf", "1")
                            .putString("autoYsf", "1")
                            .putString("showP25", "1")
                            .putString("modeP25", "1")
                            .putString("autoP25", "1")
                            .putString("showNxdn", "1")
                            .putString("modeNxdn", "1")
                            .putString("autoNxdn", "1")
                            .putString("showNetwork", "1")
                            .putString("modeNetwork", "1")
                            .putString("autoNetwork", "1")
                            .putBoolean("associationAllModes_v1", true)
                            .apply();
                }
                // Keeps network shown and auto-connecting but turns modeNetwork off and hides and
                // disables NRL.
                if (!prefs.getBoolean("netDefaultsV2", false)) {
                    prefs.edit()
                            .putString("showNetwork", "1")
                            .putString("modeNetwork", "0")
                            .putString("autoNetwork", "1")
                            .putString("showNrl", "0")
                            .putString("modeNrl", "0")
                            .putString("autoNrl", "0")
                            .putBoolean("netDefaultsV2", true)
                            .apply();
                }
                // Turns off each listed auto flag except autoNetwork; dmrAuto is not in the list
                // and keeps the value earlier blocks gave it.
                if (!prefs.getBoolean("powerDefaultsV1", false)) {
                    prefs.edit()
                            .putString("autoDigital", "0")
                            .putString("autoAnalog", "0")
                            .putString("autoBm", "0")
                            .putString("autoDstar", "0")
                            .putString("autoYsf", "0")
                            .putString("autoP25", "0")
                            .putString("autoNxdn", "0")
                            .putString("autoNrl", "0")
                            .putString("autoNetwork", "1")
                            .putBoolean("powerDefaultsV1", true)
                            .apply();
                }
                // sipEnabled gets "0" only when the key is absent, so an existing choice survives.
                if (!prefs.getBoolean("sipDefaultsV1", false)) {
                    if (!prefs.contains("sipEnabled")) {
                        prefs.edit().putString("sipEnabled", "0").apply();
                    }
                    prefs.edit().putBoolean("sipDefaultsV1", true).apply();
                }
                // If any step above throws, the catch skips the remaining migrations and this
                // list, but directory servers are still merged below.
                parseServerList(prefs.getString("nrlCustomServers", ""), result);
            } catch (Throwable ignored) {
            }
        }
        int count;
        // Copies under the servers monitor, so a concurrent swap in refreshDirectory is never seen
        // half done.
        synchronized (servers) {
            count = servers.size();
            for (int i = 0; i < count; i++) {
                addServer(result, (ServerConfig) servers.get(i));
            }
        }
        return result;
    }

    /**
     * Fetches the directory, builds a new list and swaps it into servers. On an I/O or JSON error
     * the exception propagates and servers keeps its old contents; a missing body or data array
     * returns without changes.
     */
    public static void refreshDirectory() throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://m.nrlptt.com/platform/list").openConnection();
            // With 8 second timeouts, a stalled server ends in an IOException instead of blocking
            // the thread indefinitely.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ARCH-Android-NRL/1.0");
            int status = connection.getResponseCode();
            // A non-2xx reply is read and parsed as well: a JSON reply without a data array
            // changes nothing, and a non-JSON one throws JSONException.
            InputStream stream = (status < 200 || status >= 300) ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
            } finally {
                reader.close();
            }
            JSONObject root = new JSONObject(builder.toString());
            // Accepts data either as an array or as an object holding an items array.
            JSONArray array = root.optJSONArray("data");
            if (array == null) {
                JSONObject data = root.optJSONObject("data");
                array = data != null ? data.optJSONArray("items") : null;
            }
            if (array == null) {
                return;
            }
            ArrayList result = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object entries and entries marked hidden are skipped, as are entries with an
                // empty name or host below.
                if (item != null && !item.optBoolean("hidden", false)) {
                    String name = item.optString("name", "").trim();
                    String endpoint = item.optString("host", "").trim();
                    String portText = item.optString("port", "").trim();
                    boolean hasPort = !portText.isEmpty();
                    // An empty port field uses 60050 and lets a port inside host apply. A
                    // non-numeric field also becomes 60050, but hasPort is true, so it overrides.
                    // Host "h:7000" gives 7000 with port "", 7100 with "7100", and 60050 with "x".
                    int port = parsePort(60050, portText.isEmpty() ? "60050" : portText);
                    if (!name.isEmpty() && !endpoint.isEmpty()) {
                        HostPort hp = parseHostPort(port, endpoint);
                        // An explicit port field wins over a port given in the host.
                        if (hasPort) {
                            hp = new HostPort(port, hp.host);
                        }
                        // Entries are not de-duplicated here, and a host parsed to empty (as from
                        // "[]") is still added; addServer drops both when loadServers merges.
                        result.add(new ServerConfig(
                                "public:" + hp.host.toLowerCase(Locale.US) + ":" + hp.port,
                                name,
                                hp.host,
                                hp.port,
                                ""
                        ));
                    }
                }
            }
            // The swap happens only after the whole response has parsed.
            synchronized (servers) {
                servers.clear();
                servers.addAll(result);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the parsed integer, or fallback for null, blank, non-numeric or out-of-int-range
     * text. The value is not range-checked as a port, so "-1" or "70000" pass through.
     */
    public static int parsePort(int fallback, String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Runs callback on the caller's thread when there is no application context or the last start
     * was under 600000 ms (ten minutes) ago. Otherwise it records the time and starts a thread
     * named nrl-directory with a RunnableTask built from the callback.
     */
    public static void refreshThenRun(Context context, Runnable callback) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            callback.run();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < 600000L) {
            callback.run();
            return;
        }
        // Stored before the thread starts, so calls arriving while it runs take the direct path.
        lastRefreshTime = now;
        new Thread(new RunnableTask(11, callback), "nrl-directory").start();
    }

    // Accepts "host", "host:port" or "[ipv6]:port"; a bare IPv6 address keeps the fallback port.
    public static HostPort parseHostPort(int fallback, String value) {
        String host = value == null ? "" : value.trim();
        int port = fallback;
        // "[fe80::1]:7000" gives host fe80::1 and port 7000. "[fe80::1]" keeps the fallback, and
        // text after ']' that does not start with ':' is dropped.
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            // Without a closing bracket the text is returned unchanged, bracket included.
            if (end > 0) {
                String tail = host.substring(end + 1);
                if (tail.startsWith(":")) {
                    port = parsePort(fallback, tail.substring(1));
                }
                host = host.substring(1, end);
            }
        } else {
            // The value is split only when there is exactly one colon and it is not
            // first, so "fe80::1" and ":7000" stay whole. In "h:x" the bad port falls back while
            // the host becomes "h".
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                port = parsePort(fallback, host.substring(colon + 1));
                host = host.substring(0, colon);
            }
        }
        return new HostPort(port, host);
    }
}
