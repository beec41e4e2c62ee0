/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory: the real SDK draws only through
 * Google Play services on a device, which this host has no renderer for. Makes the marker icons
 * the app asks for, from a drawable resource or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }
}
