/*
 * Stand-in for the Google Maps SDK's SupportMapFragment: the real one draws and calls back only
 * through Google Play services on a device, which this host has no renderer for (there
 * getMapAsync never calls back). This one shows a plain empty view and hands its GoogleMap
 * stand-in to getMapAsync callers on the main thread once the fragment's view exists; a new
 * view gets a new map, as the real fragment does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waitingForView = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waitingForView) {
            postMapReady(callback);
        }
        waitingForView.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            postMapReady(callback);
        } else {
            waitingForView.add(callback);
        }
    }

    private void postMapReady(OnMapReadyCallback callback) {
        // Like the real map, the callback never runs inside getMapAsync itself.
        mainHandler.post(() -> {
            if (getView() == null) {
                return;
            }
            if (map == null) {
                map = new GoogleMap();
            }
            callback.onMapReady(map);
        });
    }
}
