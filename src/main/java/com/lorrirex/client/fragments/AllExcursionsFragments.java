/*
 * Shows excursions near the user as a list and as map markers, narrowed by a search text and by
 * the category and topic ids that FilterHelper saves. When the map is ready, location tracking
 * starts, and each location fix runs loadExcursions. That method sends the token, search key,
 * filter ids, coordinates and language to the API and hands the result to displayExcursions.
 * displayExcursions redraws the markers, records which excursion each marker stands for so a tap
 * can open it, and rebuilds the list adapter with this fragment as its NearestExcursionCallback.
 * The mode button switches between list and map only by changing which views are visible.
 */
package com.lorrirex.client.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;


import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.activities.filter.FilterActivity;
import com.lorrirex.client.adapters.AllExcursionsAdapter;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.helpers.FilterHelper;
import com.lorrirex.client.interfaces.NearestExcursionCallback;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.FirebaseAnaliticsUtils;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.SP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllExcursionsFragments extends BaseMapFragment implements NearestExcursionCallback {

    private String accessToken;
    private List<Excursion> excursions;

    /**
     * Stays null until the user submits or clears a query, so requests made before that send null
     * as the search key.
     */
    private String searchKey;
    private Button showNearestExcursionButton;
    private Button modeButton;

    private ListView excursionsList;
    private TextView notFoundHint;

    /**
     * Maps each Google Maps marker id to the id of the excursion it shows; displayExcursions fills
     * it and the marker click listener reads it to choose the excursion to open.
     */
    private Map<String, Integer> mMarkers = new HashMap<>();

    /**
     * Holds the position last passed to onFoundNearestCallback; while it is null the
     * nearest-excursion button does nothing.
     */
    public LatLng nearestExcursion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().setTitle(getString(R.string.search_excursions));
        // Both filters go back to 0 each time the fragment is created, so a new instance starts
        // unfiltered; loadExcursions reads the saved ids again at every request, so any later
        // change applies to the next load.
        FilterHelper.saveCategory(requireContext(), 0);
        FilterHelper.saveTopic(requireContext(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_excursions_fragments, container, false);

        loading = rootView.findViewById(R.id.loading_indicator);
        swipeRefreshLayout = rootView.findViewById(R.id.excursions_list_refresh);

        showNearestExcursionButton = rootView.findViewById(R.id.show_nearest_excursion);
        notFoundHint = rootView.findViewById(R.id.not_found_hint);
        excursionsList = rootView.findViewById(R.id.excursions_list);

        View footerView = LayoutInflater.from(requireContext()).inflate(R.layout.footer_excursion_list, excursionsList, false);
        // The footer is added here, before displayExcursions sets any adapter on the list.
        excursionsList.addFooterView(footerView);

        Button findNearest = rootView.findViewById(R.id.find_nearest);
        findNearest.setOnClickListener(view -> {
            FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(requireContext(), FirebaseAnaliticsUtils.EVENT_FIND_NEAREST_GUIDE);
            getMainActivity().startFragment(new FindGuideFragment());
        });
        rootView.findViewById(R.id.filter_button).setOnClickListener(view -> startActivity(new Intent(requireContext(), FilterActivity.class)));


        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady on this fragment, and that is where location tracking, and
        // with it the first load, begins.
        mapFragment.getMapAsync(this);

        final View mapView = mapFragment.getView();

        // Search, the mode switch and the nearest-excursion button get listeners only when the
        // child map fragment already has a view.
        if (mapView != null) {
            // The map starts hidden, so the screen opens in list mode; the mode button later tells
            // the modes apart by the refresh layout's visibility.
            mapView.setVisibility(View.INVISIBLE);

            SearchView searchView = rootView.findViewById(R.id.searchView);
            searchView.setOnClickListener(view -> searchView.setIconified(false));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchKey = query;
                    loadExcursions();
                    // Returning false leaves SearchView free to run its own default submit
                    // handling as well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone does not reload; only clearing the box does, and it sends an
                    // empty string instead of null so the previous query is dropped.
                    if (newText.length() == 0) {
                        searchKey = "";
                        loadExcursions();
                    }
                    return false;
                }
            });


            modeButton = rootView.findViewById(R.id.mode_button);
            modeButton.setOnClickListener(v -> {

                // A visible list means the map is hidden, so each press flips to the other mode.
                boolean isList = swipeRefreshLayout.getVisibility() == View.VISIBLE;
                if (isList) {
                    toMap(mapView);
                } else {
                    toList(mapView);
                }
            });


            showNearestExcursionButton.setOnClickListener(v -> showNearestExcursion());

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is read again on every resume so that a login or logout made elsewhere is
        // picked up.
        accessToken = SP.getAccessToken(requireContext());
        getMainActivity().loadAccount();

        // Pull-to-refresh calls startLocationTrack instead of loadExcursions, so a refresh reloads
        // through the next handleLatLong call.
        swipeRefreshLayout.setOnRefreshListener(this::startLocationTrack);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        googleMap.setOnMarkerClickListener(marker -> {
            String title = marker.getTitle();

            // The user's own marker is recognised by a title equal to the R.string.you text; every
            // other marker is treated as an excursion marker and looked up in mMarkers.
            if (title != null && title.equals(getString(R.string.you))) {
                System.out.println("click on your position");
            } else {
                int excursionId = mMarkers.get(marker.getId());
                Intent intent = new Intent(requireContext(), ExcursionActivity.class);
                intent.putExtra("id", excursionId);
                requireActivity().startActivity(intent);
            }
            // Returning false keeps the map's default marker handling, which centres the camera on
            // the marker and shows its info window.
            return false;
        });

        startLocationTrack();
    }


    @Override
    public void handleLatLong(double latitude, double longitude) {
        super.handleLatLong(latitude, longitude);
        // Every location fix triggers a new request using the current search key and filters.
        loadExcursions();
    }

    private void loadExcursions() {
        accessToken = SP.getAccessToken(requireContext());

        // Without a valid token nothing is requested; the loading state is stopped and a
        // not-authorised dialog is shown instead.
        if (AuthUtil.isAuth(accessToken)) {
            beginLoading();

            int categoryID = FilterHelper.getCategoryID(requireContext());
            int topicID = FilterHelper.getTopicID(requireContext());

            ApiClient.getApiService().excursions(accessToken, searchKey, categoryID, topicID, latitude, longitude, LangUtil.getLanguage()).enqueue(new Callback<List<Excursion>>() {
                @Override
                public void onResponse(Call<List<Excursion>> call, Response<List<Excursion>> response) {
                    // A screen left while the call ran has nothing left to show it on.
                    if (!isAdded()) return;
                    // A response that is not successful leaves the previous list in place, so
                    // displayExcursions redraws the old results, or shows an error if nothing has
                    // loaded yet.
                    if (response.isSuccessful()) {
                        excursions = response.body();
                    }

                    displayExcursions();
                    stopLoading();
                }

                @Override
                public void onFailure(Call<List<Excursion>> call, Throwable t) {
                    if (!isAdded()) return;
                    Alert.showNetworkError(requireContext());
                    stopLoading();
                }
            });

        } else {
            stopLoading();
            Alert.notAuthDialog(requireActivity());
        }
    }

    private void displayExcursions() {
        // Both the list from the server and the map from onMapReady are needed; if either is still
        // missing, only an error is shown.
        if (excursions != null && googleMap != null) {
            notFoundHint.setVisibility(excursions.isEmpty() ? View.VISIBLE : View.GONE);

            // clear removes every earlier marker before the new set is drawn; showMeOnMap runs
            // only after the excursion markers are added.
            googleMap.clear();

            // One red-styled generator is reused to render each excursion's name into a bitmap,
            // which becomes that marker's icon.
            IconGenerator iconFactory = new IconGenerator(requireContext());
            iconFactory.setStyle(IconGenerator.STYLE_RED);

            for (int i = 0; i < excursions.size(); i++) {
                Excursion excursion = excursions.get(i);
                Bitmap bitmap = iconFactory.makeIcon(excursion.getName());

                LatLng streetLatLong = new LatLng(excursion.getLatitude(), excursion.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(bitmap)).
                        position(streetLatLong);

                Marker marker = googleMap.addMarker(markerOptions);
                // The key is the id the map assigns to the new marker, and the value is the
                // excursion id that the click listener puts into the "id" extra.
                mMarkers.put(marker.getId(), excursion.getId());
            }

            // The adapter is rebuilt from scratch for every result set and receives the map, the
            // coordinates and this fragment as its callback.
            AllExcursionsAdapter adapter = new AllExcursionsAdapter(requireActivity(), excursions, accessToken, latitude, longitude, googleMap, this);
            excursionsList.setAdapter(adapter);

            showMeOnMap();
        } else {
            Alert.showError(requireContext());
        }
    }

    private void toMap(View mapView) {
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        // The nearest-excursion button appears only in map mode, the only mode where moving the
        // camera has a visible effect.
        showNearestExcursionButton.setVisibility(View.VISIBLE);

        if (mapView != null) mapView.setVisibility(View.VISIBLE);

        modeButton.setText(R.string.list);
        modeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_list, 0, 0, 0);
    }

    private void toList(View mapView) {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        showNearestExcursionButton.setVisibility(View.INVISIBLE);

        if (mapView != null) mapView.setVisibility(View.INVISIBLE);

        modeButton.setText(R.string.map);
        modeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map, 0, 0, 0);
    }

    @Override
    public void onFoundNearestCallback(LatLng nearestExcursion) {
        this.nearestExcursion = nearestExcursion;
    }


    private void showNearestExcursion() {
        FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(requireContext(), FirebaseAnaliticsUtils.EVENT_SHOW_NEAREST_EXCURSION_AT_MAP);

        if (nearestExcursion != null && googleMap != null) {
            // Zoom level 17 brings the camera down to street level around the stored position.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nearestExcursion, 17));
        }
    }

    private MainActivity getMainActivity() {
        return ((MainActivity) requireActivity());
    }
}
