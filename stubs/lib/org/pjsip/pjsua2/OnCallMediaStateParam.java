/* Stand-in for pjsua2's OnCallMediaStateParam (pjsip's SWIG Java binding, not served on Maven Central): media-state event (the media are read with Call.getInfo()). */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
