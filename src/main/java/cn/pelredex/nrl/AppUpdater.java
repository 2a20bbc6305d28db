/*
 * checkForUpdate works on its own thread, trying the primary version URL and then the fallback. It
 * hands the parsed JSON, or the last error text, to the main-thread handler as
 * UpdateCheckResultTask, which decides what to show. download blocks the caller's thread and posts
 * its progress through the same handler.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import cn.pelredex.dmr.UpdateCheckResultTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The update check and download around an activity: fetches the version JSON, streams the APK to
 * a file while showing its progress, and reports problems in a dialog on the main thread.
 */
public final class AppUpdater {
    public final Activity activity;
    /**
     * This handler is bound to the main looper, so the dialogs and progress text posted from
     * worker threads run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    public void showError(String text) {
        handler.post(() -> {
            // The message is dropped once the activity is finishing or destroyed.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity).setTitle("检查更新").setMessage(text).setPositiveButton("确定", null).show();
        });
    }

    /** Fetches the version JSON (then its fallback URL) and posts the result as UpdateCheckResultTask kind 0. */
    public void checkForUpdate(boolean silent) {
        new Thread(() -> {
            JsonObject root = null;
            String error = "";
            // The fallback URL is tried only when the first one throws. The loop stops at the
            // first parsed object, and error keeps the text of the last failure.
            for (String url : new String[] {BuildConfig.UPDATE_VERSION_URL, BuildConfig.UPDATE_FALLBACK_URL}) {
                try {
                    HttpURLConnection connection = open(url);
                    try (InputStream in = connection.getInputStream()) {
                        // A body that is not a JSON object throws here and counts as a failed URL.
                        root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    }
                    break;
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                }
            }
            // root is null exactly when both URLs failed.
            handler.post(new UpdateCheckResultTask(this, root, error, silent, 0));
        }, "arch-update-check").start();
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "ARCH-Android");
        // Any status other than 200 becomes an exception with the text "HTTP " and the code, which
        // the caller reports as an error.
        if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
        return connection;
    }

    /** Streams url into out, showing "正在下载… N%" of size when it is known; returns the SHA-256 in hex. */
    public String download(String url, File out, long size, TextView progress) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(out)) {
            byte[] buffer = new byte[16384];
            long done = 0;
            int shown = -1;
            for (int n; (n = in.read(buffer)) > 0; ) {
                file.write(buffer, 0, n);
                sha.update(buffer, 0, n);
                done += n;
                // The percent is capped at 99, so 100 never appears mid-stream. For example, size
                // 1000 with 500 bytes done gives 50. When size is 0 or less, the percent is -1 and
                // never exceeds the starting value of shown, so no progress is posted.
                final int percent = size > 0 ? (int) Math.min(99, done * 100 / size) : -1;
                if (percent > shown) {
                    shown = percent;
                    handler.post(new ProgressTextUpdater(progress, percent, done));
                }
            }
        } finally {
            // The connection is disconnected even when reading or writing throws.
            connection.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, which gives 64 characters.
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
