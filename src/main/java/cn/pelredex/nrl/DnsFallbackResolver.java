/*
 * Resolves host names for OkHttp through the system resolver and, for one host name only, returns
 * a fixed address when that lookup fails; INSTANCE is a shared instance with no state.
 */
package cn.pelredex.nrl;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public final class DnsFallbackResolver implements Dns {
    public static final DnsFallbackResolver INSTANCE = new DnsFallbackResolver();

    // Uses a fixed address for the voice host when the system resolver fails.
    @Override
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException e) {
            // Any other host gets the original failure rethrown unchanged.
            if (!"voice.example".equalsIgnoreCase(hostname)) {
                throw e;
            }
            Log.w("ARCH-DNS", "system DNS failed, using voice fallback");
            return Arrays.asList(InetAddress.getByName("203.0.113.20"));
        }
    }
}
