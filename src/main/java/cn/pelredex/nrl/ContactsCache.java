/*
 * Keeps an in-memory table from integer ids to upper-cased strings, filled from a gzipped JSON
 * object saved as contacts.json.gz in the app's files directory. refresh downloads a new copy of
 * that file and then loads it through loadFile, and refreshAsync runs that work on a background
 * thread via ContactsLoadTask. The entries table is the shared state: loadFile replaces its
 * contents while holding the table's own lock, so readers elsewhere should lock entries too.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class ContactsCache {
    public final Context context;
    /**
     * SparseArray has no locking of its own, so access is guarded by this object's monitor.
     */
    public final SparseArray entries = new SparseArray(16384);
    public volatile String loadError;
    /**
     * 联系人表是否已从文件加载。
     */
    public volatile boolean loaded;

    public ContactsCache(Context context) {
        // Keeps the application context so the cache does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public final void refreshAsync(Runnable callback) {
        // Mode 1 makes the task call refresh, and the callback then runs on this new thread, not
        // on the caller's.
        new Thread(new ContactsLoadTask(this, callback, 1), "arch-contacts").start();
    }

    public final void loadFile(File file) throws IOException {
        // Parses into a separate table first, so a parse error thrown below leaves entries
        // untouched.
        SparseArray tmp = new SparseArray(16384);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                String value = reader.nextString();
                try {
                    // Keys that are not decimal integers are skipped. A pair such as "42": " ab1cd
                    // " is stored as 42 -> "AB1CD".
                    tmp.put(Integer.parseInt(key), value.trim().toUpperCase(Locale.ROOT));
                } catch (NumberFormatException ignored) {}
            }
            reader.endObject();
        }
        // The clear and the copy happen in one locked block, so a reader holding the same lock
        // never sees a half-filled table.
        synchronized (entries) {
            entries.clear();
            for (int i = 0; i < tmp.size(); i++) {
                entries.put(tmp.keyAt(i), tmp.valueAt(i));
            }
        }
    }

    /**
     * 下载压缩 JSON，并重新加载内存中的联系人表。
     * 下载失败时保留现有文件；仅在成功下载时才会更新“上次刷新”时间。
     */
    public final void refresh() throws IOException {
        File dest = new File(context.getFilesDir(), "contacts.json.gz");
        SharedPreferences prefs = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
        long last = prefs.getLong("contacts.last.v2", 0);

        boolean success = false;
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        try {
            java.net.URL url = new java.net.URL("https://files.server.example/downloads/arch-hotspot/data/contacts.json.gz");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            // Asks for the body without transport encoding, so the bytes written to the temp file
            // are the gzip file itself.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("User-Agent", "ARCH-Android/1.0.1-OVERSEAS");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            if (code == 200) {
                try (java.io.InputStream in = conn.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[32768];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                // 下载完整后替换旧的。
                if (!dest.exists() || dest.delete()) {
                    success = tmp.renameTo(dest);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // A non-200 response or any exception leaves success false, so the partly written temp
            // file is removed.
            if (!success && tmp.exists()) tmp.delete();
        }
        if (success) {
            prefs.edit().putLong("contacts.last.v2", System.currentTimeMillis()).apply();
        }

        // A failed download still reaches this point, so an existing older file is reloaded. With
        // no file at all, the method returns and loaded keeps its previous value.
        if (!dest.exists()) return;
        loadFile(dest);
        loaded = true;
    }

}
