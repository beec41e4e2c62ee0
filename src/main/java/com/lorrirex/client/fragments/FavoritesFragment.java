/*
 * Lists the user's favourite excursions for the current location. Each resume with a valid token,
 * and each pull-to-refresh, starts a new LocationUtil track with this fragment as its
 * LocationCallBack. handleLatLong stores the coordinates and loads the favourites from the API,
 * then passes the token and coordinates to the list adapter. noPermission asks for fine location
 * with request code 100, and a grant in onRequestPermissionsResult starts tracking again.
 */
package com.lorrirex.client.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrirex.client.R;
import com.lorrirex.client.adapters.FavoritesAdapter;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.interfaces.LocationCallBack;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.LocationUtil;
import com.lorrirex.client.utils.SP;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, LocationCallBack {

    private Context context;
    private FragmentActivity activity;
    private ListView excursionsList;
    /**
     * Both are 0 until the first fix reaches handleLatLong; loadExcursions sends whatever values
     * are stored.
     */
    private double latitude;
    private double longitude;
    private String accessToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_excursions, container, false);

        setHasOptionsMenu(true);
        if (activity != null) activity.setTitle(getString(R.string.favorites_excursion));

        excursionsList = view.findViewById(R.id.excursions_list);
        loading = view.findViewById(R.id.loading_indicator);
        swipeRefreshLayout = view.findViewById(R.id.excursions_list_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        accessToken = SP.getAccessToken(context);

        if (AuthUtil.isAuth(accessToken)) {
            getLocation();
        } else {
            Alert.notAuthDialog(activity);
        }
    }

    private void getLocation() {
        // A new LocationUtil is made on every call, with this fragment receiving handleLatLong,
        // noPermission or error.
        LocationUtil locationTrack = new LocationUtil();
        locationTrack.startLocationTrack(activity, this);
    }

    @Override
    public void handleLatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        loadExcursions();
    }

    @Override
    public void noPermission() {
        String[] permission = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        // Request code 100 has to match the case in onRequestPermissionsResult, or a grant would
        // not restart tracking.
        requestPermissions(permission, 100);
    }

    @Override
    public void error() {
        // A location error only stops the loading state; no request is made.
        stopLoading();
    }

    public void loadExcursions() {
        beginLoading();

        ApiClient.getApiService().favoriteExcursions(accessToken, latitude, longitude, LangUtil.getLanguage()).enqueue(new Callback<List<Excursion>>() {
            @Override
            public void onResponse(Call<List<Excursion>> call, Response<List<Excursion>> response) {
                if (response.isSuccessful()) {
                    List<Excursion> excursions = response.body();

                    // A successful response with a null body is treated as an error, just like a
                    // response that is not successful.
                    if (excursions != null) {
                        FavoritesAdapter adapter = new FavoritesAdapter(context, excursions, accessToken, latitude, longitude);
                        excursionsList.setAdapter(adapter);

                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        Alert.showError(context);
                    }
                } else {
                    Alert.showError(context);
                }

                // stopLoading runs on every response path, whatever the outcome.
                stopLoading();

            }

            @Override
            public void onFailure(Call<List<Excursion>> call, Throwable t) {
                Alert.showNetworkError(context);
                stopLoading();
            }
        });
    }

    @Override
    public void onRefresh() {
        getLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // permissions and grantResults are read as parallel arrays; only the fine-location
                // entry is acted on, and empty arrays do nothing.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            getLocation();
                        } else {
                            // A denial only shows a dialog asking the user to enable location; the
                            // permission is not requested again here.
                            Alert.showDialog(context, getString(R.string.please_enable_location), "");
                        }
                    }
                }
            }
        }
    }


}
