/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory: the real SDK moves its camera only
 * through Google Play services on a device, which this host has no renderer for. Builds the
 * camera moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
