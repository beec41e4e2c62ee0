/*
 * Builds each row from an Excursion and the position given to the constructor, which also uses
 * that position to find the nearest excursion once, before any row exists. getView builds a new
 * row on every call. Each row gets its labels, a price pair, a favourite button that calls setLike
 * or removeLike, a tap that logs an event and opens ExcursionActivity, and a Glide image load. The
 * favourite flag lives on the Excursion objects, so a change survives the row rebuilds that
 * notifyDataSetChanged triggers.
 */
package com.lorrirex.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.interfaces.NearestExcursionCallback;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.FirebaseAnaliticsUtils;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.ImageHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Rows of the excursion search list. Each row shows the distance from the position given at
 * construction, has a favourite toggle and opens the excursion screen when tapped. The excursion
 * nearest to that position is reported once, at construction, through the
 * NearestExcursionCallback.
 */
public class AllExcursionsAdapter extends ArrayAdapter<Excursion> {

    private Activity activity;
    /**
     * The same list object is handed to ArrayAdapter, so getView's position indexes the list the
     * adapter counts.
     */
    private List<Excursion> excursionsList;
    /**
     * One instance serves every row's image load; each load applies centerCrop to it.
     */
    private RequestOptions options = new RequestOptions();
    /**
     * Checked by AuthUtil.isAuth before a favourite request and sent with that request.
     */
    private String accessToken;
    /**
     * Either may be null while no position is known; then no distance is shown and no nearest
     * excursion is reported.
     */
    private Double latitude;
    private Double longitude;

    /**
     * The map is drawn by the calling fragment; the adapter does not touch it.
     */
    public AllExcursionsAdapter(Activity activity, List<Excursion> excursionsList, String accessToken,
                                Double latitude, Double longitude, GoogleMap googleMap,
                                NearestExcursionCallback nearestExcursionCallback) {
        super(activity, R.layout.row_layout_excursion, excursionsList);
        this.activity = activity;
        this.excursionsList = excursionsList;
        this.accessToken = accessToken;
        this.latitude = latitude;
        this.longitude = longitude;

        // Runs once here, so a list changed later is never searched again and the callback is not
        // called again.
        LatLng nearestExcursion = findNearestExcursion();
        if (nearestExcursion != null && nearestExcursionCallback != null) {
            nearestExcursionCallback.onFoundNearestCallback(nearestExcursion);
        }
    }

    /**
     * Null when the position is unknown or the list is empty.
     */
    private LatLng findNearestExcursion() {
        if (latitude == null || longitude == null) {
            return null;
        }
        Excursion nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        // distanceBetween writes the metres into index 0, so one array serves every excursion.
        float[] distance = new float[1];
        for (Excursion excursion : excursionsList) {
            Location.distanceBetween(latitude, longitude, excursion.getLatitude(), excursion.getLongitude(), distance);
            // Strict comparison keeps the earliest of equal distances: for 500, 300 and 300 m the
            // second excursion wins.
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = excursion;
            }
        }
        // With an empty list the loop never assigns nearest, so null comes back.
        return nearest == null ? null : new LatLng(nearest.getLatitude(), nearest.getLongitude());
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not used, so each call inflates a new row and binds its listeners anew.
        View rowView = inflater.inflate(R.layout.row_layout_excursion, null, true);
        final Excursion excursion = excursionsList.get(position);

        TextView nameLabel = rowView.findViewById(R.id.name_label);
        nameLabel.setText(excursion.getName());
        TextView placeLabel = rowView.findViewById(R.id.place_label);
        placeLabel.setText(excursion.getLocation());
        TextView timeLabel = rowView.findViewById(R.id.excursion_time);
        // For 90 minutes the label reads "90 " followed by the minutes string.
        timeLabel.setText(excursion.getMinutes() + " " + activity.getString(R.string.minutes));

        TextView distanceLabel = rowView.findViewById(R.id.excursion_distance);
        if (latitude != null && longitude != null) {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, excursion.getLatitude(), excursion.getLongitude(), distance);
            // Whole metres, truncated.
            distanceLabel.setText((int) distance[0] + " " + activity.getString(R.string.distance_unit_meters));
        } else {
            // Cleared so the row shows no distance while the position is unknown.
            distanceLabel.setText("");
        }

        // As in the favourites rows: a positive sale price is shown in price_label, and
        // sale_price shows the regular price with the currency, or "free" for 0.
        TextView priceLabel = rowView.findViewById(R.id.price_label);
        if (excursion.getSalePrice() <= 0) {
            priceLabel.setVisibility(View.GONE);
        } else {
            // For a sale price of 1500 and a price of 1200, price_label shows "1500" and
            // sale_price shows "1200" with the currency.
            priceLabel.setText(String.valueOf(excursion.getSalePrice()));
        }
        TextView salePriceLabel = rowView.findViewById(R.id.sale_price);
        salePriceLabel.setText(excursion.getPrice() == 0 ? activity.getString(R.string.free) :
                excursion.getPrice() + " " + activity.getString(R.string.currency_label));

        // Each row's listener keeps its own spinner, so only the tapped row shows progress.
        ProgressBar progressLike = rowView.findViewById(R.id.progress_like);
        ImageButton favoriteButton = rowView.findViewById(R.id.favorite_button);
        favoriteButton.setImageResource(excursion.isFavorite() ? R.drawable.ic_favorite_activated : R.drawable.ic_favorite_disabled);
        // The local flag and icon change only after a successful response.
        favoriteButton.setOnClickListener(v -> {
            if (AuthUtil.isAuth(accessToken)) {
                progressLike.setVisibility(View.VISIBLE);
                // The current flag picks the request: a favourite is removed, any other excursion
                // is liked.
                Call<Result> call = excursion.isFavorite()
                        ? ApiClient.getApiService().removeLike(excursion.getId(), accessToken)
                        : ApiClient.getApiService().setLike(excursion.getId(), accessToken);
                call.enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(@NonNull Call<Result> call, @NonNull Response<Result> response) {
                        if (RestHelper.isSuccessful(response)) {
                            // The flag is flipped only now; rebuilding the rows redraws the icon
                            // from it.
                            excursion.setFavorite(!excursion.isFavorite());
                            notifyDataSetChanged();
                        } else {
                            Alert.showError(activity);
                        }
                        // Hidden on both outcomes of a response, as onFailure does for a network
                        // error.
                        progressLike.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<Result> call, @NonNull Throwable t) {
                        Alert.showNetworkError(activity);
                        progressLike.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                // Signed-out users get a dialog and no request is sent.
                Alert.notAuthDialog(activity);
            }
        });

        rowView.setOnClickListener(v -> {
            FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(activity, FirebaseAnaliticsUtils.EVENT_CHOOSE_EXCURSION_IN_LIST);
            // Passes the excursion id under the key "id".
            activity.startActivity(new Intent(activity, ExcursionActivity.class).putExtra("id", excursion.getId()));
        });

        ImageView imageView = rowView.findViewById(R.id.excursion_image);
        // Skips the load for a finishing or destroyed activity; the view then keeps whatever image
        // the layout gives it.
        if (ImageHelper.isValidContext(activity)) {
            // The launcher icon is shown while loading and again if the load fails.
            GlideApp.with(activity)
                    .load(excursion.getImageUrl())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .apply(options.centerCrop())
                    .into(imageView);
        }
        return rowView;
    }
}
