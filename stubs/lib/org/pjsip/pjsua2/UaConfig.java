/* Stand-in for pjsua2's UaConfig (pjsip's SWIG Java binding, not served on Maven Central): user-agent settings; maxCalls bounds the live calls. */
package org.pjsip.pjsua2;

public class UaConfig {
    long maxCalls = 4;

    public void setMaxCalls(long value) { maxCalls = value; }
}
