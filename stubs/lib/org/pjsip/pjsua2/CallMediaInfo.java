/* Stand-in for pjsua2's CallMediaInfo (pjsip's SWIG Java binding, not served on Maven Central): one SDP media line of a call: type 1 is audio, status 1 active, 0 none. */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    final int status;

    CallMediaInfo(int status) { this.status = status; }

    public int getType() { return 1; }
    public int getStatus() { return status; }
}
