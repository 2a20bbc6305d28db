/* Stand-in for pjsua2's AuthCredInfoVector (pjsip's SWIG Java binding, not served on Maven Central): a list of credentials. */
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
