/*
 * Stand-in for an NRL server's registration API (NrlRegisterTask): POST /user/reg/create with
 * multipart/form-data parts callsign, name, phone, password, address, mail and the licence photo
 * "license", served through WebServer.handle("/user/reg/create", registration). A complete form is
 * kept for the administrator's review and answered {"code":20000}; a missing part is refused with
 * 400, a callsign already waiting with 200 and {"code":40900,"error":"呼号已提交注册"}.
 */
package cn.pelredex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class NrlRegistration implements HttpHandler {
    private static final String[] FIELDS = {"callsign", "name", "phone", "password", "address", "mail", "license"};
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
    /** Waiting registrations by callsign: part name to its bytes. */
    public final Map<String, Map<String, byte[]>> pending = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte, so the photo survives the split
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        String missing = null;
        for (String field : FIELDS) if (!parts.containsKey(field) || parts.get(field).length == 0) missing = field;
        try {
            if (missing != null) {
                AccountApi.reply(exchange, 400, new JSONObject().put("code", 40000).put("error", "缺少 " + missing));
            } else if (pending.putIfAbsent(new String(parts.get("callsign"), StandardCharsets.UTF_8), parts) != null) {
                AccountApi.reply(exchange, 200, new JSONObject().put("code", 40900).put("error", "呼号已提交注册"));
            } else {
                AccountApi.reply(exchange, 200, new JSONObject().put("code", 20000));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
