/*
 * Fetches one server list over HTTPS inside run(), blocking while it downloads. On success it
 * swaps the list into the matching config class's static servers array and caches the raw text in
 * the private "arch" preferences. The JSON modes all follow one path: build a cache-busting
 * request, read the whole body into memory, decode it as UTF-8 and parse it. They replace the list
 * only when parsing gives a non-empty result, then run the callback. The CSV mode instead streams
 * to a temp file, swaps it over the old file, reloads it and clears NxdnCsvUpdater.downloading.
 * Network and storage errors are swallowed, so a failed attempt leaves the previous list in place.
 */
package cn.pelredex.nrl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * Downloads one server list, chosen by mode: 0 DMR, 1 D-STAR, 2 NXDN CSV,
 * 3 NXDN, 4 P25, anything else YSF. The callback runs once the attempt ends.
 */
public final class ServerDownloadTask implements Runnable {
    /**
     * Selects which list to fetch; it is read once in run(), and values outside 0–4 fall to the
     * default branch.
     */
    public final int mode;
    public final Context context;
    /**
     * May be null. When set, it is run at the end of run(), after any new list has been installed,
     * so it can read the updated servers.
     */
    public final Runnable callback;

    public ServerDownloadTask(Context context, Runnable runnable, int mode) {
        this.mode = mode;
        this.context = context;
        this.callback = runnable;
    }

    /**
     * Puts in place the lists cached by earlier downloads (and files/NXDN.csv), so the app starts
     * with them before the refresh; a missing or unusable cache leaves the built-in list.
     */
    public static void loadCached(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("arch", 0);
        String[][] rows = ServerRegistry.parseServers(prefs.getString("dmrServersJson", null));
        if (rows != null) ServerRegistry.servers = rows;
        ReflectorList.loadServers(context);
        if ((rows = NxdnConfig.parseServers(prefs.getString("nxdnServersJson", null))) != null) NxdnConfig.servers = rows;
        if ((rows = P25Config.parseServers(prefs.getString("p25ServersJson", null))) != null) P25Config.servers = rows;
        if ((rows = YsfConfig.parseServers(prefs.getString("ysfServersJson", null))) != null) YsfConfig.servers = rows;
        java.io.File csv = new java.io.File(context.getFilesDir(), "NXDN.csv");
        try {
            if (csv.exists()) {
                NxdnCsvUpdater.load(csv);
                NxdnCsvUpdater.lastModified = csv.lastModified();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each branch copies the fields to locals and returns on its own; no branch falls through
        // to the next.
        switch (this.mode) {
            case 0: {
                Context context = this.context;
                Runnable runnable = this.callback;
                String downloadText = null;
                HttpURLConnection connection = null;
                try {
                    // The millisecond timestamp makes each URL distinct. Together with
                    // setUseCaches(false) and the no-cache headers, this keeps an intermediate
                    // cache from handing back an older copy of the list.
                    connection = (HttpURLConnection) new URL("https://files.example/downloads/hotspot/data/dmr-servers.json?t="
                            + System.currentTimeMillis()).openConnection();
                    // Allows 10 s to connect and 15 s per read; a timeout throws, is caught below
                    // and leaves downloadText null.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    // Asking for an uncompressed body means the bytes read below are the text
                    // itself and can be decoded directly.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("User-Agent", "ARCH-Android");
                    // Any other status leaves downloadText null, so the list already in memory is
                    // kept.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            // read returns -1 at end of stream and, with a non-empty buffer, does
                            // not return 0, so this check ends the loop only once the whole body
                            // has been read.
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        // The whole body is decoded as UTF-8 in one step, so a multi-byte
                        // character split across two 4096-byte reads is still decoded correctly.
                        downloadText = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                } catch (Throwable ignored) {
                    if (connection != null) connection.disconnect();
                }
                // Null here means the request failed or returned a status other than 200; parsing
                // is skipped and nothing changes.
                if (downloadText != null) {
                    String[][] dmrServers = ServerRegistry.parseServers(downloadText);
                    // An empty or unparseable result must not wipe the list, so the static array
                    // is replaced only with at least one row.
                    if (dmrServers != null && dmrServers.length > 0) {
                        ServerRegistry.servers = dmrServers;
                        try {
                            // The raw text, not the parsed rows, is stored under dmrServersJson in
                            // the private (mode 0) "arch" preferences. apply() writes
                            // asynchronously, and a failure here does not undo the in-memory swap
                            // above.
                            context.getSharedPreferences("arch", 0).edit().putString("dmrServersJson", downloadText).apply();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Runs only after the swap, so the callback sees the new servers when the download
                // succeeded and the old ones otherwise.
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            // Same flow as the DMR branch, parsed by ReflectorList.parseServers and cached under
            // dstarServersJsonV2.
            case 1: {
                Context context = this.context;
                Runnable runnable = this.callback;
                String downloadText = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://files.example/downloads/hotspot/data/dstar-servers.json?t="
                            + System.currentTimeMillis()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("User-Agent", "ARCH-Android");
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        downloadText = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                } catch (Throwable ignored) {
                    if (connection != null) connection.disconnect();
                }
                if (downloadText != null) {
                    String[][] dstarServers = ReflectorList.parseServers(downloadText);
                    if (dstarServers != null && dstarServers.length > 0) {
                        ReflectorList.servers = dstarServers;
                        try {
                            context.getSharedPreferences("arch", 0).edit().putString("dstarServersJsonV2", downloadText).apply();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            case 2: {
                Context context = this.context;
                Runnable runnable = this.callback;
                // Downloading into a separate .tmp file keeps the existing NXDN.csv untouched
                // until the new copy has been written completely.
                java.io.File file = new java.io.File(context.getFilesDir(), "NXDN.csv.tmp");
                try {
                    java.net.HttpURLConnection httpURLConnection = (java.net.HttpURLConnection) new java.net.URL("https://files.example/downloads/hotspot/data/NXDN.csv?t=" + System.currentTimeMillis()).openConnection();
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(30000);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                    httpURLConnection.setRequestProperty("User-Agent", "ARCH-Android");
                    if (httpURLConnection.getResponseCode() == 200) {
                        // Try-with-resources closes both streams, flushing the file, before the
                        // rename below. An exception mid-transfer jumps to the outer catch with
                        // the streams already closed.
                        try (java.io.InputStream inputStream = httpURLConnection.getInputStream();
                             java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read <= 0) {
                                    break;
                                } else {
                                    fileOutputStream.write(buffer, 0, read);
                                }
                            }
                        }
                        // Replace the previous CSV with the freshly downloaded one
                        java.io.File csvFile = new java.io.File(context.getFilesDir(), "NXDN.csv");
                        // A missing old file is fine. An existing one that cannot be deleted
                        // aborts with an IOException, so the rename is never attempted over it.
                        if (csvFile.exists() && !csvFile.delete()) {
                            throw new java.io.IOException("cannot replace NXDN.csv");
                        }
                        // renameTo reports failure by returning false rather than throwing, so the
                        // result is turned into an exception to reach the cleanup path.
                        if (!file.renameTo(csvFile)) {
                            throw new java.io.IOException("cannot rename NXDN.csv");
                        }
                        // The reload happens only after the rename, so the loader reads the
                        // complete new file. The modification time is then taken from the renamed
                        // file.
                        NxdnCsvUpdater.load(csvFile);
                        NxdnCsvUpdater.lastModified = csvFile.lastModified();
                    }
                    httpURLConnection.disconnect();
                } catch (Throwable e) {
                    // Any failure here (network, write, delete, rename or load) removes a leftover
                    // temp file so the next attempt starts clean; errors from this cleanup are
                    // ignored.
                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Throwable ignored) {
                    }
                    // The flag is cleared on the failure path as well, before the callback, so it
                    // is reset whether or not the download succeeded.
                    NxdnCsvUpdater.downloading = false;
                    if (runnable != null) {
                        runnable.run();
                        return;
                    }
                    return;
                }
                // Also reached for a status other than 200; in that case nothing was written and
                // the existing CSV is kept.
                NxdnCsvUpdater.downloading = false;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            // Same flow as the DMR branch, parsed by NxdnConfig.parseServers and cached under
            // nxdnServersJson.
            case 3: {
                Context context = this.context;
                Runnable runnable = this.callback;
                String downloadText = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://files.example/downloads/hotspot/data/nxdn-servers.json?t="
                            + System.currentTimeMillis()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("User-Agent", "ARCH-Android");
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        downloadText = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                } catch (Throwable ignored) {
                    if (connection != null) connection.disconnect();
                }
                if (downloadText != null) {
                    String[][] nxdnServers = NxdnConfig.parseServers(downloadText);
                    if (nxdnServers != null && nxdnServers.length > 0) {
                        NxdnConfig.servers = nxdnServers;
                        try {
                            context.getSharedPreferences("arch", 0).edit().putString("nxdnServersJson", downloadText).apply();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            // Same flow as the DMR branch, parsed by P25Config.parseServers and cached under
            // p25ServersJson.
            case 4: {
                Context context = this.context;
                Runnable runnable = this.callback;
                String downloadText = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://files.example/downloads/hotspot/data/p25-servers.json?t="
                            + System.currentTimeMillis()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("User-Agent", "ARCH-Android");
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        downloadText = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                } catch (Throwable ignored) {
                    if (connection != null) connection.disconnect();
                }
                if (downloadText != null) {
                    String[][] p25Servers = P25Config.parseServers(downloadText);
                    if (p25Servers != null && p25Servers.length > 0) {
                        P25Config.servers = p25Servers;
                        try {
                            context.getSharedPreferences("arch", 0).edit().putString("p25ServersJson", downloadText).apply();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            // Any mode other than 0–4 lands here and fetches the YSF list, parsed by
            // YsfConfig.parseServers and cached under ysfServersJson.
            default: {
                Context context = this.context;
                Runnable runnable = this.callback;
                String downloadText = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://files.example/downloads/hotspot/data/ysf-servers.json?t="
                            + System.currentTimeMillis()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("User-Agent", "ARCH-Android");
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        downloadText = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                } catch (Throwable ignored) {
                    if (connection != null) connection.disconnect();
                }
                if (downloadText != null) {
                    String[][] ysfServers = YsfConfig.parseServers(downloadText);
                    if (ysfServers != null && ysfServers.length > 0) {
                        YsfConfig.servers = ysfServers;
                        try {
                            context.getSharedPreferences("arch", 0).edit().putString("ysfServersJson", downloadText).apply();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
        }
    }
}
