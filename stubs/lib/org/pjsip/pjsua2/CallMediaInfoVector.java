/* Stand-in for pjsua2's CallMediaInfoVector (pjsip's SWIG Java binding, not served on Maven Central): the media of a call. */
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
