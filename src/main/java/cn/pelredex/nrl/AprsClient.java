/*
 * Keeps an APRS-IS connection for the station and reports its position over it. connect tries the
 * configured server and then fixed fallbacks. For each host it calls connectServer, which logs in
 * and hands the open reader to a daemon thread running RadioTask. send writes packets onto the
 * same shared socket, under the same lock as closeSocket and sendLocation. start registers
 * location updates and launches a worker thread, and stop undoes both and closes the socket.
 * sendLocation sends a position packet when a fix is known and a status packet otherwise;
 * buildCallsign, computePasscode and the coordinate helpers build the packet fields from the
 * preferences.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class AprsClient {
    public final Context context;
    public final RadioSettings settings;
    public final MainActivityCallbacks callback;
    public final LocationManager locationManager;
    public final LocationUpdateListener locationListener = new LocationUpdateListener(this);
    /**
     * Written by connectServer and cleared by closeSocket; volatile so every thread sees the
     * latest socket or null.
     */
    public volatile Socket socket;
    /**
     * Newest fix used by sendLocation; when it is null, sendLocation asks the providers for their
     * last known locations instead.
     */
    public volatile Location lastLocation;
    /**
     * Set by start before the worker thread exists and cleared first in stop; start uses it to
     * ignore a second call.
     */
    public volatile boolean running;
    public Thread thread;

    public AprsClient(Context context, RadioSettings settings, MainActivityCallbacks callback) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.callback = callback;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static String computePasscode(String callsign) {
        // Null becomes empty, and the text is uppercased and cut at the first dash, so "abc-7" and
        // "ABC" give the same passcode.
        String base = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        int dash = base.indexOf('-');
        if (dash >= 0) base = base.substring(0, dash);
        int hash = 0x73E2;
        // Characters are taken in pairs: the first is XORed into the high byte of the running
        // value and the second into the low byte; an odd last character only touches the high
        // byte.
        for (int i = 0; i < base.length(); i += 2) {
            hash ^= base.charAt(i) << 8;
            if (i + 1 < base.length()) hash ^= base.charAt(i + 1);
        }
        // The mask keeps 15 bits, so the result is a decimal string between 0 and 32767.
        return String.valueOf(hash & 0x7FFF);
    }

    public final synchronized void closeSocket() {
        // The field is cleared before closing, so a concurrent send sees no socket; close errors
        // are ignored because the socket is dropped either way.
        Socket current = socket;
        socket = null;
        if (current != null) {
            try { current.close(); } catch (Throwable ignored) {}
        }
    }

    public final void connect() {
        closeSocket();
        String configured = settings.prefs.getString("aprsServer", "asia.aprs2.net").trim();
        // A blank setting, or aprs.cn, is replaced by the default server.
        if (configured.isEmpty() || "aprs.cn".equalsIgnoreCase(configured)) configured = "asia.aprs2.net";
        // LinkedHashSet keeps the try order and drops repeats, so with the default setting
        // asia.aprs2.net is tried once, followed by rotate.aprs2.net and aprs.tv.
        LinkedHashSet<String> servers = new LinkedHashSet<>();
        if (!configured.isEmpty()) servers.add(configured);
        servers.add("asia.aprs2.net");
        servers.add("rotate.aprs2.net");
        servers.add("aprs.tv");
        Throwable last = null;
        for (String host : servers) {
            try {
                connectServer(host);
                return;
            } catch (Exception e) {
                // Only the first failure is kept for the final error, but every failure is logged
                // with its host.
                if (last == null) last = e;
                MainActivity.appendLog(callback.activity, "APRS 服务器失败 " + host + ": " + e.getMessage());
            }
        }
        // When every host fails, the first host's error is rethrown unchecked.
        throw sneakyThrow(last == null ? new IllegalStateException("APRS 连接失败") : last);
    }

    public final void connectServer(String host) {
        try {
            closeSocket();
            // buildCallsign runs before any network work, so a bad callsign or SSID fails at once,
            // and then fails the same way for every host that connect tries.
            String call = buildCallsign();
            // The passcode comes from the aprsCallsign setting, or the station callsign when that
            // is unset; computePasscode drops any SSID.
            String login = settings.prefs.getString("aprsCallsign", settings.getCallsign()).trim().toUpperCase(Locale.US);

            Socket s = new Socket();
            // The 12-second connect timeout is also used as the read timeout during login, so a
            // silent server cannot stall the handshake.
            s.connect(new InetSocketAddress(host, 14580), 12000);
            s.setSoTimeout(12000);
            // The socket is stored before login so that closeSocket or stop can abort a hanging
            // handshake.
            socket = s;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            writer.write("user " + call + " pass " + computePasscode(login) + " vers ARCH 1.0.1-OVERSEAS\r\n");
            writer.flush();

            String line;
            boolean ok = false;
            // Server lines are read until one confirms or rejects the login. Success markers are
            // checked first, and "verified" counts only when "unverified" is absent.
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.contains("# ok") || (lower.contains("verified") && !lower.contains("unverified"))
                        || lower.contains("login by")) { ok = true; break; }
                if (lower.contains("login failed") || lower.contains("unverified") || lower.contains("invalid")
                        || lower.contains("denied") || lower.contains("passcode") || lower.contains("not allowed")) {
                    throw new IllegalStateException("APRS 登录失败: " + line);
                }
            }
            // If the stream ends without a confirmation, that is a failure too.
            if (!ok) throw new IllegalStateException("APRS 登录未确认");
            // The read timeout is removed after login so that the receive thread can wait
            // indefinitely for traffic.
            s.setSoTimeout(0);
            // The same reader that saw the login replies goes to RadioTask, so lines already in
            // its buffer are not lost. As a daemon thread it does not keep the process alive.
            Thread rx = new Thread(new RadioTask(this, reader, 1), "arch-aprs-rx");
            rx.setDaemon(true);
            rx.start();
            MainActivity.appendLog(callback.activity, "APRS-IS 已连接 " + host + ":14580 / " + call + " / 登录成功");
        } catch (Throwable t) {
            // Checked exceptions leave unchecked through sneakyThrow, which is why the method
            // declares none.
            throw sneakyThrow(t);
        }
    }

    public final void requestLocationUpdates(String provider, long minTime, float minDistance) {
        try {
            // Updates are delivered on the main looper. A provider that is missing or refused
            // throws, and that throw is ignored, so the provider is simply skipped.
            locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener, Looper.getMainLooper());
        } catch (Throwable ignored) {
        }
    }

    public final synchronized void sendLocation() throws IOException {
        Location location = lastLocation;
        // Without a stored fix, and only with fine or coarse permission, the last known location
        // of each provider is tried in the order fused, GPS, network, passive, stopping at the
        // first one that is not null.
        if (location == null
                && locationManager != null
                && (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            String[] providers = new String[] {LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            for (String provider : providers) {
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (Throwable ignored) {
                    location = null;
                }
                if (location != null) break;
            }
        }
        // When no location is found at all, a status packet carrying the comment is sent instead.
        if (location == null) {
            sendStatusPacket();
            return;
        }
        sendPositionPacket(location);
    }

    public final void sendPositionPacket(Location location) throws IOException {
        String call = buildCallsign();
        // A blank comment falls back to the English text; the Chinese default applies only when
        // the setting is absent.
        String comment = settings.prefs.getString("aprsComment", "ARCH业余无线电融合中枢").trim();
        if (comment.isEmpty()) comment = "ARCH Amateur Radio Convergence Hub";
        String symbol = settings.prefs.getString("aprsSymbol", ">").trim();
        if (symbol.isEmpty()) symbol = ">";
        String symTable = "/";
        String symCode;
        // A two-character symbol starting with '/' (primary table), a backslash or '_' (both the
        // alternate table, sent as the backslash) supplies both the table and the code.
        // Otherwise the table is "/" and only the first character is used.
        if (symbol.length() >= 2 && (symbol.charAt(0) == '/' || symbol.charAt(0) == '\\' || symbol.charAt(0) == '_')) {
            symTable = symbol.charAt(0) == '/' ? "/" : "\\";
            symCode = symbol.substring(1, 2);
        } else {
            symCode = symbol.substring(0, 1);
        }
        // This is an uncompressed position without timestamp. Latitude 31.5, longitude 121.25 and
        // symbol ">" give ABC-9>APRS,TCPIP*:!3130.00N/12115.00E>comment: the table character sits
        // between the coordinates, and the symbol code is followed directly by the comment.
        String packet = call + ">APRS,TCPIP*:!"
                + aprsLatitude(location.getLatitude()) + symTable
                + aprsLongitude(location.getLongitude()) + symCode
                + comment + "\r\n";
        send(packet);
    }

    public final void sendStatusPacket() throws IOException {
        String call = buildCallsign();
        String comment = settings.prefs.getString("aprsComment", "ARCH业余无线电融合中枢").trim();
        if (comment.isEmpty()) comment = "ARCH Amateur Radio Convergence Hub";
        // The ">" data type marks this packet as a status report that carries only the comment.
        send(call + ">APRS,TCPIP*:>" + comment + "\r\n");
    }

    public final void start() {
        // running is set before the thread starts, so a repeated start is ignored until stop
        // clears it.
        if (running || !settings.isAprsEnabled()) return;
        running = true;
        // Updates are requested only with fine or coarse permission; without either, sendLocation
        // can only send status packets.
        if (locationManager != null
                && (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            // Fused and GPS report at most every 10 s and 20 m, and network every 10 s and 50 m;
            // passive takes any fix that other requests produce.
            requestLocationUpdates(LocationManager.FUSED_PROVIDER, 10_000L, 20f);
            requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 20f);
            requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000L, 50f);
            requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f);
        }
        // The worker receives this client as RunnableTask action 1; stop interrupts it.
        thread = new Thread(new RunnableTask(1, this), "arch-aprs");
        thread.start();
    }

    /**
     * An SSID typed into the callsign is dropped ("ABC-7" becomes "ABC"), as computePasscode does,
     * so the user field and the passcode name the same base call. The SSID comes only from
     * aprsSsid and must be 0..15; an empty or non-numeric SSID throws.
     */
    public final String buildCallsign() {
        String call = settings.prefs.getString("aprsCallsign", settings.getCallsign()).trim().toUpperCase(Locale.US).replaceAll("-.*$", "");
        // The SSID defaults to 9 when the setting is absent.
        String ssid = settings.prefs.getString("aprsSsid", "9").trim();
        if (call.isEmpty()) throw new IllegalArgumentException("APRS 台站呼号为空");
        // The regex allows only one or two digits, so parseInt cannot fail here. The range check
        // then rejects 16 to 99, while "07" becomes 7 and gives "ABC-7".
        if (!ssid.matches("\\d{1,2}")) throw new IllegalArgumentException("APRS SSID 必填，范围 0-15");
        int value = -1;
        try { value = Integer.parseInt(ssid); } catch (Exception ignored) {}
        if (value < 0 || value > 15) throw new IllegalArgumentException("APRS SSID 必填，范围 0-15");
        return call + "-" + value;
    }

    public final void stop() {
        // running is cleared first. Closing the socket makes a read blocked on the receive thread
        // fail, which ends that thread.
        running = false;
        if (locationManager != null) {
            try { locationManager.removeUpdates(locationListener); } catch (Throwable ignored) {}
        }
        closeSocket();
        Thread current = thread;
        thread = null;
        // The interrupt wakes the worker from a sleep or wait.
        if (current != null) current.interrupt();
    }

    private static String aprsLatitude(double latitude) {
        // Latitude degrees take two digits and longitude degrees three; minutes are always five
        // characters with two decimals, so 5.5 minutes prints as 05.50.
        return aprsCoordinate(latitude, "%02d%05.2f%c", latitude >= 0 ? 'N' : 'S');
    }

    private static String aprsLongitude(double longitude) {
        return aprsCoordinate(longitude, "%03d%05.2f%c", longitude >= 0 ? 'E' : 'W');
    }

    /** Rounds to hundredths of a minute first, so 31.999999 gives 32 degrees 00.00, not 31 and 60.00. */
    private static String aprsCoordinate(double value, String format, char hemisphere) {
        long hundredths = Math.round(Math.abs(value) * 6000.0);
        // Whole degrees are hundredths / 6000, and the remainder / 100 gives the minutes: 121.25
        // becomes 727500, which prints as 121 and 15.00.
        return String.format(Locale.US, format, hundredths / 6000, (hundredths % 6000) / 100.0, hemisphere);
    }

    public final synchronized void send(String line) throws IOException {
        // Synchronized with closeSocket and sendLocation, so packets do not interleave and a
        // socket is not closed halfway through a write.
        Socket current = socket;
        // A missing socket raises an unchecked IllegalStateException, not an IOException.
        if (current == null || current.isClosed()) throw new IllegalStateException("未连接");
        // A fresh writer per call works because it is flushed before the method returns, leaving
        // nothing in its buffer.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(current.getOutputStream(), StandardCharsets.UTF_8));
        writer.write(line);
        writer.flush();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees the method end.
        throw (T) thrown;
    }
}
