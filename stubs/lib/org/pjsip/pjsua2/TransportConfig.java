/* Stand-in for pjsua2's TransportConfig (pjsip's SWIG Java binding, not served on Maven Central): the local port of a transport (0 lets the OS choose). */
package org.pjsip.pjsua2;

public class TransportConfig {
    long port = 5060;

    public void setPort(long value) { port = value; }
}
