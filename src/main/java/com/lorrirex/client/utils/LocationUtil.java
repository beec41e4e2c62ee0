package com.lorrirex.client.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lorrirex.client.interfaces.LocationCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's position through Android's LocationManager and reports it once through a
 * LocationCallBack. Asking for the permission is left to the caller, which is told through
 * noPermission.
 */
public class LocationUtil implements LocationListener, LifecycleEventObserver {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private LocationCallBack callBack;
    private ComponentActivity activity;
    /**
     * True while updates are requested; a fix that arrives after the first one is ignored.
     */
    private boolean tracking;

    /**
     * Without fine location permission only noPermission is called. A last known position of the
     * GPS or network provider is reported at once; otherwise updates are requested from those of
     * the two providers the device has, and the first fix is reported and ends them. With neither
     * provider, or no activity, error is called. Updates still pending when the activity is
     * destroyed are dropped.
     */
    public void startLocationTrack(ComponentActivity activity, LocationCallBack callBack) {
        this.callBack = callBack;
        this.activity = activity;

        if (activity == null) {
            callBack.error();
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callBack.noPermission();
            return;
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            callBack.error();
            return;
        }

        List<String> providers = new ArrayList<>();
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (allProviders.contains(provider)) {
                providers.add(provider);
            }
        }

        // The newest of the providers' last known positions is taken.
        Location lastKnown = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }
        if (lastKnown != null) {
            callBack.handleLatLong(lastKnown.getLatitude(), lastKnown.getLongitude());
            return;
        }

        if (providers.isEmpty()) {
            callBack.error();
            return;
        }

        tracking = true;
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
        activity.getLifecycle().addObserver(this);
    }

    private void stopLocationTrack() {
        tracking = false;
        locationManager.removeUpdates(this);
        activity.getLifecycle().removeObserver(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (!tracking) {
            return;
        }
        stopLocationTrack();
        callBack.handleLatLong(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            stopLocationTrack();
        }
    }
}
