/*
 * Stand-in for the update server (https://ota.example, BuildConfig.UPDATE_VERSION_URL), served
 * through WebServer.handle("/ota/", updates): GET /ota/overseas-version.json describes the package
 * it holds (version, URL, the file's SHA-256 and size); GET /ota/<file name> serves the package.
 * The package is made at build time by aapt from stubs/ota/AndroidManifest.xml (the app's package
 * name, versionCode 3).
 */
package cn.pelredex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtaUpdates implements HttpHandler {
    public final Path apk;
    public volatile int versionCode;
    public final String versionName;

    public OtaUpdates(Path apk, int versionCode, String versionName) {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file = Files.readAllBytes(apk);
        if (path.equals("/ota/" + apk.getFileName())) {
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
            return;
        }
        if (!path.equals("/ota/overseas-version.json")) {
            AccountApi.reply(exchange, 404, new byte[0]);
            return;
        }
        try {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) sha.append(String.format("%02x", b));
            AccountApi.reply(exchange, 200, new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("apkUrl", "https://ota.example/ota/" + apk.getFileName()).put("sha256", sha.toString())
                    .put("size", file.length).put("notes", "修复网络对讲重连"));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
