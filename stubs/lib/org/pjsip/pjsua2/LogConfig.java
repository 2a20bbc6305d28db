/* Stand-in for pjsua2's LogConfig (pjsip's SWIG Java binding, not served on Maven Central): log levels, mapped onto the JAIN-SIP stack's trace level. */
package org.pjsip.pjsua2;

public class LogConfig {
    long level = 5, consoleLevel = 4, msgLogging = 1;

    public void setLevel(long value) { level = value; }
    public void setConsoleLevel(long value) { consoleLevel = value; }
    public void setMsgLogging(long value) { msgLogging = value; }
}
