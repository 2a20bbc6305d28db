/* Stand-in for pjsua2's AccountConfig (pjsip's SWIG Java binding, not served on Maven Central): an account's identity, registration and credentials. */
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri = "";
    final AccountRegConfig reg = new AccountRegConfig();
    final AccountSipConfig sip = new AccountSipConfig();

    public void setIdUri(String value) { idUri = value; }
    public AccountRegConfig getRegConfig() { return reg; }
    public AccountSipConfig getSipConfig() { return sip; }
}
