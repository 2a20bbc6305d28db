/*
 * Holds the server list and receiver presets the app offers, and turns a downloaded JSON array
 * into a new server list. Each server is a four-string row of id, display name, host and port
 * text, in that order. parseServers keeps the rows that pass its checks, adds any built-in default
 * whose id is absent, and sorts the result. findServer and serverIndex look up rows and positions
 * by id. servers begins with the same three rows as DEFAULT_SERVERS, and the field is volatile, so
 * a whole new array assigned to it becomes visible to other threads.
 */
package cn.pelredex.nrl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract with only static members, so it is used without creating an instance.
 */
public abstract class ServerRegistry {

    // 内置默认服务器
    public static final String[][] DEFAULT_SERVERS = {
        {"ARCH", "ARCH 46002 · 二区多模融合互联", "srv2.server.example", "62030"},
        {"860", "860国服 · China DMR Network",  "mastra.radiowo.com",                  "62031"},
        {"46020", "46020广州 · 国内服务器",       "46020.link",   "62031"},
    };

    // 完整服务器列表
    public static volatile String[][] servers = {
        {"ARCH", "ARCH 46002 · 二区多模融合互联", "srv2.server.example", "62030"},
        {"860", "860国服 · China DMR Network",  "mastra.radiowo.com",                  "62031"},
        {"46020", "46020广州 · 国内服务器",       "46020.link",   "62031"},
        {"4602",  "4602 中国",                    "4602.master.brandmeister.network", "62031"},        {"4501",  "4501 韩国",                    "4501.master.brandmeister.network", "62031"},
        {"2001",  "2001 Europe HAMNET",           "44.148.230.201",                   "62031"},
        {"2022",  "2022 Greece",                  "2022.master.brandmeister.network", "62031"},
        {"2041",  "2041 Netherlands",             "2041.master.brandmeister.network", "62031"},
        {"2061",  "2061 Belgium",                 "2061.master.brandmeister.network", "62031"},
        {"2081",  "2081 France",                  "2081.master.brandmeister.network", "62031"},
        {"2082",  "2082 France",                  "2082.master.brandmeister.network", "62031"},
        {"2141",  "2141 Spain",                   "2141.master.brandmeister.network", "62031"},
        {"2162",  "2162 Hungary",                 "2162.master.brandmeister.network", "62031"},
        {"2222",  "2222 Italy",                   "2222.master.brandmeister.network", "62031"},
        {"2262",  "2262 Romania",                 "2262.master.brandmeister.network", "62031"},
        {"2282",  "2282 Switzerland",             "2282.master.brandmeister.network", "62031"},
        {"2302",  "2302 Czech",                   "2302.master.brandmeister.network", "62031"},
        {"2322",  "2322 Austria",                 "2322.master.brandmeister.network", "62031"},
        {"2341",  "2341 United Kingdom",          "2341.master.brandmeister.network", "62031"},
        {"2382",  "2382 Denmark",                  "2382.master.brandmeister.network", "62031"},
        {"2402",  "2402 Sweden",                   "2402.master.brandmeister.network", "62031"},
        {"2421",  "2421 Norway",                   "2421.master.brandmeister.network", "62031"},
        {"2441",  "2441 Finland",                  "2441.master.brandmeister.network", "62031"},
        {"2502",  "2502 Russia",                   "2502.master.brandmeister.network", "62031"},
        {"2503",  "2503 Russia",                   "2503.master.brandmeister.network", "62031"},
        {"2602",  "2602 Poland",                   "2602.master.brandmeister.network", "62031"},
        {"2621",  "2621 Germany",                  "2621.master.brandmeister.network", "62031"},
        {"2622",  "2622 Germany",                  "2622.master.brandmeister.network", "62031"},
        {"2682",  "2682 Portugal",                 "2682.master.brandmeister.network", "62031"},
        {"2721",  "2721 Ireland",                  "2721.master.brandmeister.network", "62031"},
        {"2841",  "2841 Bulgaria",                "2841.master.brandmeister.network", "62031"},
        {"2931",  "2931 Slovenia",                "2931.master.brandmeister.network", "62031"},
        {"3021",  "3021 Canada",                  "3021.master.brandmeister.network", "62031"},
        {"3102",  "3102 United States",            "3102.master.brandmeister.network", "62031"},
        {"3103",  "3103 United States",            "3103.master.brandmeister.network", "62031"},
        {"3104",  "3104 United States",            "3104.master.brandmeister.network", "62031"},
        {"3341",  "3341 Mexico",                   "3341.master.brandmeister.network", "62031"},
        {"4251",  "4251 Israel",                  "4251.master.brandmeister.network", "62031"},
        {"5021",  "5021 Malaysia",                "5021.master.brandmeister.network", "62031"},
        {"5051",  "5051 Australia",               "5051.master.brandmeister.network", "62031"},
        {"5151",  "5151 Philippines",              "5151.master.brandmeister.network", "62031"},
        {"6551",  "6551 South Africa",            "6551.master.brandmeister.network", "62031"},
        {"7242",  "7242 Brazil",                  "7242.master.brandmeister.network", "62031"},
        {"7301",  "7301 Chile",                   "7301.master.brandmeister.network", "62031"},
        {"2551",  "2551 Ukraine",                                 "23.111.17.39",     "62031"},
    };

    // KiwiSDR 预设
    public static final ReceiverPreset[] PRESETS = {
        new ReceiverPreset("香港・20m", "14.270 USB｜Waterfall Bay", "http://sdr-hk.example:8073/?f=14270usb"),
        new ReceiverPreset("东京・40m", "7.050 LSB｜江户川 KiwiSDR", "http://21344.proxy.kiwisdr.com/?f=7050lsb"),
        new ReceiverPreset("东京・20m", "14.270 USB｜江户川 KiwiSDR", "http://21344.proxy.kiwisdr.com/?f=14270usb"),
        new ReceiverPreset("札幌・40m", "7.050 LSB｜北海道 KiwiSDR", "http://sdr-jp.example:8073/?f=7050lsb"),
    };

    /** 按 id 查找服务器条目，找不到时返回第一项 */
    public static String[] findServer(String cluster) {
        // A null id skips the search and goes straight to the first row.
        if (cluster != null) {
            // The for-each reads the volatile array once. Ids are compared case-sensitively, so
            // "arch" does not match "ARCH", and duplicate ids resolve to whichever row comes
            // first.
            for (String[] s : servers) if (s[0].equals(cluster)) return s;
        }
        // Unknown ids also get the first row, which in the built-in list is the ARCH row.
        return servers[0];
    }

    /** 解析 JSON 服务器列表，补入缺失的内置服务器后排序；无效时返回 null */
    public static String[][] parseServers(String json) {
        // Null, empty or whitespace-only input returns null without parsing.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JsonElement serverListNode = JsonParser.parseString(json);
            // Anything other than a top-level array, such as a single object, is rejected with
            // null.
            if (!(serverListNode instanceof JsonArray)) return null;
            ArrayList<String[]> all = new ArrayList<>();
            Iterator it = serverListNode.getAsJsonArray().iterator();
            while (it.hasNext()) {
                JsonElement node = (JsonElement) it.next();
                // Array elements that are not objects, such as strings or numbers, are skipped.
                if (node instanceof JsonObject) {
                    JsonObject server = node.getAsJsonObject();
                    Map<String, JsonElement> keys = server.asMap();
                    // Missing text fields become empty strings and fail the check below. A present
                    // value that Gson cannot read as text or as an int throws, and the catch then
                    // turns the whole result into null.
                    String id = keys.containsKey("id") ? server.get("id").getAsString().trim() : "";
                    String name = keys.containsKey("name") ? server.get("name").getAsString().trim() : "";
                    String host = keys.containsKey("host") ? server.get("host").getAsString().trim() : "";
                    // When port is absent, the row gets 62031; for example,
                    // {"id":"X","name":"Y","host":"h"} becomes {"X","Y","h","62031"}.
                    int port = keys.containsKey("port") ? server.get("port").getAsInt() : 62031;
                    // An entry needs a non-blank id, name and host and a port from 1 to 65535. A
                    // port of 0 or 70000 drops only that entry.
                    if (!id.isEmpty() && !name.isEmpty() && !host.isEmpty() && port > 0 && port <= 65535) {
                        all.add(new String[]{id, name, host, String.valueOf(port)});
                    }
                }
            }
            // An array with no valid entries returns null rather than a list of defaults alone.
            if (all.isEmpty()) return null;

            // Append built-in defaults that are missing from the parsed list
            for (String[] def : DEFAULT_SERVERS) {
                boolean found = false;
                for (String[] entry : all) {
                    // Duplicate ids already among the parsed rows are all kept. This loop only
                    // checks whether each default's id appears at least once.
                    if (entry.length > 0 && def[0].equals(entry[0])) { found = true; break; }
                }
                // Cloned, so the returned row is a separate array from the one in DEFAULT_SERVERS.
                if (!found) all.add(def.clone());
            }
            // Parsed rows and appended defaults are sorted together by ServerIndexComparator.
            all.sort(new ServerIndexComparator());
            return all.toArray(new String[0][]);
        } catch (Throwable ignored) {
            // Any exception during parsing or checking gives null, the same result as invalid
            // input.
            return null;
        }
    }

    /** Index of this id among the first entries of servers; 5 for any other id. */
    public static int serverIndex(String id) {
        // The literal is the receiver of equals, so a null id is handled. serverIndex(null),
        // serverIndex("arch") and serverIndex("2621") all return 5.
        if ("ARCH".equals(id)) return 0;
        if ("860".equals(id)) return 1;
        if ("46020".equals(id)) return 2;
        if ("4602".equals(id)) return 3;
        if ("4501".equals(id)) return 4;
        return 5;
    }
}
