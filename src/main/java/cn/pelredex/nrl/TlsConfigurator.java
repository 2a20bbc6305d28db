/*
 * Builds, once per process, an SSLContext whose trust manager is a CombinedTrustManager. It joins
 * the platform's default trust store with a key store of certificates read from a PEM asset. The
 * results are kept in static fields, and initCustomTls is synchronized and returns early once both
 * are set. On any failure it logs and leaves the fields as they were, so after a failed first call
 * they stay null.
 */
package cn.pelredex.nrl;

import android.content.Context;

import javax.net.ssl.SSLContext;

public abstract class TlsConfigurator {
    public static CombinedTrustManager trustManager;
    public static SSLContext sslContext;

    /**
     * Returns the first X509TrustManager the factory offers and throws IllegalStateException when
     * there is none, which initCustomTls catches and logs.
     */
    public static javax.net.ssl.X509TrustManager findX509TrustManager(javax.net.ssl.TrustManagerFactory factory) {
        for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof javax.net.ssl.X509TrustManager) {
                return (javax.net.ssl.X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("X509TrustManager unavailable");
    }

    public static synchronized void initCustomTls(Context context) {
        if (sslContext != null && trustManager != null) {
            return;
        }
        try {
            javax.net.ssl.TrustManagerFactory defaultFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            defaultFactory.init((java.security.KeyStore) null);
            javax.net.ssl.X509TrustManager defaultTrust = findX509TrustManager(defaultFactory);
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            // Loading with null streams creates an empty in-memory store that holds only the
            // asset's certificates.
            keyStore.load(null, null);
            java.security.cert.CertificateFactory certificateFactory = java.security.cert.CertificateFactory.getInstance("X.509");
            try (java.io.InputStream stream = context.getAssets().open("certs/isrg_root_x1.pem")) {
                // Every certificate in the PEM file is added under its own counted alias, e.g.
                // arch-root-0, then arch-root-1.
                java.util.Iterator<? extends java.security.cert.Certificate> iterator = certificateFactory.generateCertificates(stream).iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    java.security.cert.Certificate certificate = iterator.next();
                    keyStore.setCertificateEntry("arch-root-" + index, certificate);
                    index++;
                }
            }
            javax.net.ssl.TrustManagerFactory customFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            customFactory.init(keyStore);
            javax.net.ssl.X509TrustManager customTrust = findX509TrustManager(customFactory);
            CombinedTrustManager combined = new CombinedTrustManager(defaultTrust, customTrust);
            SSLContext tlsContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make init use the provider defaults.
            tlsContext.init(null, new javax.net.ssl.TrustManager[]{combined}, null);
            // Both fields are assigned only after every step succeeded, so the early-return check
            // never finds just one of them set.
            trustManager = combined;
            sslContext = tlsContext;
        } catch (Throwable error) {
            android.util.Log.e("ARCH-TLS", "custom trust init failed", error);
        }
    }
}
