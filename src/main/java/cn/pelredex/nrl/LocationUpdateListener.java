/*
 * Receives location fixes for an AprsClient and keeps only the latest one; the status and provider
 * callbacks are left empty, so those events have no effect.
 */
package cn.pelredex.nrl;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationUpdateListener implements LocationListener {
    public final AprsClient owner;
    public LocationUpdateListener(AprsClient owner) { this.owner = owner; }
    @Override public final void onLocationChanged(Location location) {
        // Each fix overwrites the previous one, so the owner only ever sees the most recent
        // location, with no history or filtering.
        owner.lastLocation = location;
    }
    @Override public final void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public final void onProviderEnabled(String provider) {}
    @Override public final void onProviderDisabled(String provider) {}
}
