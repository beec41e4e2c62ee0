/*
 * Stand-in for the Google Maps SDK's GoogleMap: the real one draws and calls back only through
 * Google Play services on a device, which this host has no renderer for. Keeps the markers (ids,
 * tags, titles, positions, icons), the camera position and the marker click listener, so the
 * app's code runs; getMarkers and clickMarker let a test see the map and tap a marker as a user
 * would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed; false lets the map center on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private OnMarkerClickListener onMarkerClickListener;
    // No camera move yet: looks at 0,0 from the farthest zoom.
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker from the map. */
    public void clear() {
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void animateCamera(CameraUpdate update) {
        // Nothing is drawn, so the animation ends at once where it would end.
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Taps a marker as a user would: the click listener gets it, and when there is no listener or
     * it does not consume the click, the camera centers on the marker, keeping its zoom. A marker
     * no longer on the map can't be tapped. Returns whether the listener consumed the click.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
        }
        return consumed;
    }
}
