/*
 * Forwards network changes to the SIP runtime: an available network posts SessionTask with 1 to
 * its UI handler, and a lost one posts it with 0.
 */
package cn.pelredex.nrl;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final SipRuntime runtime;

    public NetworkWatcher(SipRuntime sipRuntime) {
        this.runtime = sipRuntime;
    }

    @Override
    public final void onAvailable(Network network) {
        SipRuntime.getUiHandler(this.runtime).post(new SessionTask(this, 1));
    }

    @Override
    public final void onLost(Network network) {
        SipRuntime.getUiHandler(this.runtime).post(new SessionTask(this, 0));
    }
}
