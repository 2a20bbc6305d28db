/* Stand-in for pjsua2's pjsip_transport_type_e (pjsip's SWIG Java binding, not served on Maven Central): transport types (type-unsafe int enum). */
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    public static final int PJSIP_TRANSPORT_UDP = 1;
}
