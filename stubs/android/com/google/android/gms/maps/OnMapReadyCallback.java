/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback: the real SDK calls back only through
 * Google Play services on a device, which this host has no renderer for. SupportMapFragment of
 * this stand-in calls it with its GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
