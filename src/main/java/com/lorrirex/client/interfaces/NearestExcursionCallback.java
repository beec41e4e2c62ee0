/*
 * Single-method callback that receives one Google Maps LatLng location.
 */
package com.lorrirex.client.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface NearestExcursionCallback {
    void onFoundNearestCallback(LatLng location);
}
