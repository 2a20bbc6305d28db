/* Stand-in for pjsua2's CallOpParam (pjsip's SWIG Java binding, not served on Maven Central): options of a call operation; status code 0 lets the library choose. */
package org.pjsip.pjsua2;

public class CallOpParam {
    int statusCode;

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(int value) { statusCode = value; }
}
