/*
 * Shows the excursions that are on sale near the user. Each resume or pull-to-refresh starts a
 * location lookup, and the location tracker answers through the LocationCallBack methods. A fix
 * stores the coordinates and sends the sales request. A missing permission starts the runtime
 * permission request, and a granted result starts a new lookup. The server's list goes into a
 * SalesAdapter on the ListView, and a hint is shown when the list is empty.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrirex.client.R;
import com.lorrirex.client.adapters.SalesAdapter;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.interfaces.LocationCallBack;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.LocationUtil;
import com.lorrirex.client.utils.SP;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SalesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, LocationCallBack {

    private FragmentActivity activity;
    private Context context;
    private ListView excursionsList;
    private TextView noSalesHint;
    private String accessToken;

    /**
     * Last coordinates reported by handleLatLong and sent with the sales request. Both are 0.0
     * until the first fix arrives.
     */
    private double latitude;
    private double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here and used later by the network and permission callbacks, which have no
        // view of their own to ask.
        context = getContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sales, container, false);
        setHasOptionsMenu(true);

        if(activity != null)
            activity.setTitle(getString(R.string.sales));

        excursionsList = v.findViewById(R.id.excursions_list);
        // loading and swipeRefreshLayout are inherited fields. They are set here, before any load
        // can start through beginLoading or stopLoading.
        loading = v.findViewById(R.id.loading_indicator);
        noSalesHint = v.findViewById(R.id.no_active_sales);
        swipeRefreshLayout = v.findViewById(R.id.excursions_list_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is read again on every resume, so a login made elsewhere is used on the next
        // request. The data load itself starts only once a location arrives.
        accessToken = SP.getAccessToken(context);
        getLocation();
    }

    private void getLocation(){
        // A new tracker is made for each lookup, and it reports back to this fragment through
        // handleLatLong, noPermission or error.
        LocationUtil locationUtil = new LocationUtil();
        locationUtil.startLocationTrack(activity, this);
    }

    @Override
    public void handleLatLong(double latitude, double longitude) {
        // The coordinates must be stored before loadExcursions runs, because that method reads
        // these fields to build the request.
        this.latitude = latitude;
        this.longitude = longitude;
        loadExcursions();
    }

    @Override
    public void noPermission() {
        String[] permissionsList = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The request code 100 must match the check in onRequestPermissionsResult, or a granted
        // permission would never restart the lookup.
        requestPermissions(permissionsList, 100);
    }

    @Override
    public void error() {
        // A location failure sends no request. It only clears the loading state started by an
        // earlier load.
        stopLoading();
    }

    private void loadExcursions(){
        beginLoading();
        // The request carries the stored token, the last coordinates and the current UI language.
        Call<List<Excursion>> call = ApiClient.getApiService().salesExcursions(accessToken, latitude, longitude, LangUtil.getLanguage());
        call.enqueue(new Callback<List<Excursion>>() {
            @Override
            public void onResponse(Call<List<Excursion>> call, Response<List<Excursion>> response) {
                if(response.isSuccessful()){
                    List<Excursion> excursions = response.body();
                    if(excursions != null){
                        SalesAdapter sa = new SalesAdapter(activity, excursions, accessToken);
                        // A new adapter is set even for an empty list, so old rows are cleared.
                        // The hint is visible only when the list is empty and is removed from
                        // layout otherwise.
                        boolean noSales = excursions.isEmpty();
                        noSalesHint.setVisibility(noSales? View.VISIBLE : View.GONE);
                        excursionsList.setAdapter(sa);
                    } else {
                        Alert.showError(context);
                    }
                } else {
                    Alert.showError(context);
                }
                // Runs after every response branch, success or error, so the loading state always
                // ends.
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
        // Pull-to-refresh asks for a fresh location instead of reusing the stored coordinates. The
        // reload then follows from handleLatLong.
        getLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // permissions and grantResults are parallel arrays. A granted fine-location permission
            // retries the lookup, and a denial shows a dialog asking the user to enable location.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        getLocation();
                    } else {
                        Alert.showDialog(context, getString(R.string.please_enable_location), "");
                    }
                }
            }
        }
    }
}
