package cn.pelredex.nrl;

/** SipClient's listener: the UI callbacks plus the signal that ended calls may be deleted. */
public interface SipClientListener extends SipListener {
    void onCallResourcesReady();
}
