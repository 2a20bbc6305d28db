/*
 * X509 trust manager that accepts a server chain when either the system trust manager or a second,
 * custom one accepts it, while client chains go only to the system one. TlsConfigurator builds it
 * from the platform trust store and a key store of certificates from an asset, then installs it in
 * its SSLContext.
 */
package cn.pelredex.nrl;

import javax.net.ssl.X509TrustManager;

public final class CombinedTrustManager implements X509TrustManager {
    public final X509TrustManager defaultTrust;
    public final X509TrustManager customTrust;

    public CombinedTrustManager(X509TrustManager defaultTrust, X509TrustManager customTrust) {
        this.defaultTrust = defaultTrust;
        this.customTrust = customTrust;
    }

    @Override
    public final void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
        defaultTrust.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
        // Falls back to the bundled roots when the system store rejects the chain.
        try {
            defaultTrust.checkServerTrusted(chain, authType);
        } catch (java.security.cert.CertificateException ignored) {
            // If the custom manager also rejects the chain, its CertificateException propagates
            // and the system manager's error is discarded.
            customTrust.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
        // Returns the union of both issuer lists, system issuers first; duplicates are kept.
        java.security.cert.X509Certificate[] defaultIssuers = defaultTrust.getAcceptedIssuers();
        java.security.cert.X509Certificate[] customIssuers = customTrust.getAcceptedIssuers();
        java.security.cert.X509Certificate[] certificates = new java.security.cert.X509Certificate[defaultIssuers.length + customIssuers.length];
        System.arraycopy(defaultIssuers, 0, certificates, 0, defaultIssuers.length);
        System.arraycopy(customIssuers, 0, certificates, defaultIssuers.length, customIssuers.length);
        return certificates;
    }
}
