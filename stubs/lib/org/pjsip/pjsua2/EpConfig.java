/* Stand-in for pjsua2's EpConfig (pjsip's SWIG Java binding, not served on Maven Central): endpoint settings. */
package org.pjsip.pjsua2;

public class EpConfig {
    final UaConfig ua = new UaConfig();
    final LogConfig log = new LogConfig();

    public UaConfig getUaConfig() { return ua; }
    public LogConfig getLogConfig() { return log; }
}
