/* Stand-in for pjsua2's AuthCredInfo (pjsip's SWIG Java binding, not served on Maven Central): one digest credential; realm "*" answers any realm, data type 0 is a plain password. */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String scheme, realm, username, data;
    final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
