/*
 * Stand-in for the Google Maps SDK's CameraPosition: the real SDK moves its camera only through
 * Google Play services on a device, which this host has no renderer for. Where the stand-in
 * GoogleMap's camera points and how far it is zoomed.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
