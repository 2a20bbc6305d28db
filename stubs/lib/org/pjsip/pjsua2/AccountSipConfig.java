/* Stand-in for pjsua2's AccountSipConfig (pjsip's SWIG Java binding, not served on Maven Central): the digest credentials of an account. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    AuthCredInfoVector creds = new AuthCredInfoVector();

    public void setAuthCreds(AuthCredInfoVector value) { creds = value; }
}
