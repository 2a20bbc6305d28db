/* Stand-in for pjsua2's OnCallStateParam (pjsip's SWIG Java binding, not served on Maven Central): call-state event (the state is read with Call.getInfo()). */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
