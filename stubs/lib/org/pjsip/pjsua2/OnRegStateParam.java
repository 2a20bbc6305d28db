/* Stand-in for pjsua2's OnRegStateParam (pjsip's SWIG Java binding, not served on Maven Central): the outcome of a REGISTER transaction. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    final int code;
    final String reason;
    final long expiration;

    OnRegStateParam(int code, String reason, long expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    public int getCode() { return code; }
    public String getReason() { return reason; }
    public long getExpiration() { return expiration; }
}
