/*
 * Stand-in for the account server of the identity screen (IdentityActivity.callAccountApi):
 * POST https://voice.example/api/account/register and .../login with a JSON body, served through
 * WebServer.handle("/api/account/", api). It keeps the registered accounts by callsign: register
 * stores one (a taken callsign needs its password), login returns it for the right password. The
 * voice-room stand-in checks its logins against the same accounts.
 */
package cn.pelredex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AccountApi implements HttpHandler {
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String callsign = body.optString("callsign").trim().toUpperCase(Locale.ROOT);
            String action = exchange.getRequestURI().getPath().substring("/api/account/".length());
            JSONObject known = accounts.get(callsign);
            boolean passwordOk = known != null && known.optString("password").equals(body.optString("password"));
            if ("register".equals(action) && !callsign.isEmpty() && (known == null || passwordOk)) {
                accounts.put(callsign, body.put("callsign", callsign));
                reply(exchange, 200, new JSONObject().put("account", body));
            } else if ("login".equals(action) && passwordOk) {
                reply(exchange, 200, new JSONObject().put("account", known));
            } else {
                reply(exchange, "register".equals(action) ? 409 : 401,
                        new JSONObject().put("error", "register".equals(action) ? "呼号已被注册" : "呼号或密码错误"));
            }
        } catch (org.json.JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad json\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        reply(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
