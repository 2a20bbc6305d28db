/* Stand-in for pjsua2's AccountRegConfig (pjsip's SWIG Java binding, not served on Maven Central): registrar, expiry and retry interval of an account. */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    String registrarUri = "";
    long timeoutSec = 300, retryIntervalSec = 300;

    public void setRegistrarUri(String value) { registrarUri = value; }
    public void setTimeoutSec(long value) { timeoutSec = value; }
    public void setRetryIntervalSec(long value) { retryIntervalSec = value; }
}
