/*
 * Stand-in for the Google Maps SDK's CameraUpdate: the real SDK moves its camera only through
 * Google Play services on a device, which this host has no renderer for. The camera position a
 * move or animation leads to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
