/* Stand-in for pjsua2's pjsip_inv_state (pjsip's SWIG Java binding, not served on Maven Central): INVITE session states (type-unsafe int enum). */
package org.pjsip.pjsua2;

public final class pjsip_inv_state {
    public static final int PJSIP_INV_STATE_NULL = 0, PJSIP_INV_STATE_CALLING = 1, PJSIP_INV_STATE_INCOMING = 2,
            PJSIP_INV_STATE_EARLY = 3, PJSIP_INV_STATE_CONNECTING = 4, PJSIP_INV_STATE_CONFIRMED = 5,
            PJSIP_INV_STATE_DISCONNECTED = 6;
}
