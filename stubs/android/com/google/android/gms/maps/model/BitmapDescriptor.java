/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor: the real SDK draws only through Google
 * Play services on a device, which this host has no renderer for. Keeps what a marker's icon was
 * made from (a drawable resource id or a bitmap) so it can be read back.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id the icon was made from, or 0 when it was made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap the icon was made from, or null when it was made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
