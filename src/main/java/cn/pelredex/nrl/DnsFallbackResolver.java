package cn.pelredex.nrl;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public final class DnsFallbackResolver implements HttpStack.HostResolver {
    public static final DnsFallbackResolver INSTANCE = new DnsFallbackResolver();

    // Uses a fixed address for the voice host when the system resolver fails.
    @Override
    public final List lookup(String hostname) throws UnknownHostException {
        try {
            return HttpStack.HostResolver.SYSTEM.lookup(hostname);
        } catch (UnknownHostException e) {
            // Any other name that fails to resolve rethrows the original exception.
            if (!"voice.example".equalsIgnoreCase(hostname)) {
                throw e;
            }
            Log.w("ARCH-DNS", "system DNS failed, using voice fallback");
            // A literal IP is parsed without any DNS query.
            return Arrays.asList(InetAddress.getByName("203.0.113.20"));
        }
    }
}
