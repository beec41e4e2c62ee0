/*
 * Shows excursions as rows with name, place, duration, prices, distance from a fixed point and an
 * image, and lets the user remove them from favourites. The access token and reference coordinates
 * are given once at construction and used for every row. A tap on a row opens ExcursionActivity
 * with the excursion id. A tap on the heart button sends a removal request through ApiClient; on
 * success the excursion is dropped from the list shared with the base adapter, and the view
 * redraws.
 */
package com.lorrirex.client.adapters;

import android.annotation.SuppressLint;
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

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.ImageHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesAdapter extends ArrayAdapter<Excursion> {

    private List<Excursion> excursionsList;
    private Context context;
    /**
     * One RequestOptions instance serves every image load, and centerCrop is applied to it for
     * each row.
     */
    private RequestOptions options = new RequestOptions();
    private String accessToken;
    /**
     * Reference point for the distance label, compared against each excursion's own coordinates.
     */
    private double latitude;
    private double longitude;

    public FavoritesAdapter(@NonNull Context context, List<Excursion> excursionsList,
                            String accessToken, double latitude, double longitude) {
        super(context, R.layout.row_layout_excursion, excursionsList);
        this.excursionsList = excursionsList;
        this.context = context;
        this.accessToken = accessToken;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row, so the views and listeners set below belong to that row
        // only.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_layout_excursion, null, true);
        final Excursion excursion = excursionsList.get(position);
        TextView nameLabel = rowView.findViewById(R.id.name_label);
        nameLabel.setText(excursion.getName());
        TextView placeLabel = rowView.findViewById(R.id.place_label);
        placeLabel.setText(excursion.getLocation());
        TextView priceLabel = rowView.findViewById(R.id.price_label);
        priceLabel.setText(String.valueOf(excursion.getPrice()));
        TextView timeLabel = rowView.findViewById(R.id.excursion_time);
        // For example, 90 gives "90 " followed by the minutes string.
        timeLabel.setText(excursion.getMinutes() + " " + context.getString(R.string.minutes));
        Location locationA = new Location("point A");
        locationA.setLatitude(latitude);
        locationA.setLongitude(longitude);
        Location locationB = new Location("point B");
        locationB.setLatitude(excursion.getLatitude());
        locationB.setLongitude(excursion.getLongitude());
        TextView distanceLabel = rowView.findViewById(R.id.excursion_distance);
        // distanceTo returns metres as a float, and the cast truncates, so 1234.9 becomes 1234.
        int distanceInMetres = (int) locationA.distanceTo(locationB);
        String distanceText = String.valueOf(distanceInMetres) + " " + context.getString(R.string.distance_unit_meters);
        distanceLabel.setText(distanceText);
        ImageView imageView = rowView.findViewById(R.id.excursion_image);
        TextView salePriceLabel = rowView.findViewById(R.id.sale_price);
        // A sale price of zero or less hides the price label; otherwise that label shows the sale
        // price in place of the regular price set above.
        if (excursion.getSalePrice() <= 0) {
            priceLabel.setVisibility(View.GONE);
        } else {
            priceLabel.setText(String.valueOf(excursion.getSalePrice()));
        }
        String priceRepresentation;
        // The sale label receives the regular price: a price of exactly 0 shows the free string,
        // while 250 shows "250 " followed by the currency label.
        if (excursion.getPrice() == 0) {
            priceRepresentation = context.getString(R.string.free);
        } else {
            priceRepresentation = String.valueOf(excursion.getPrice());
            priceRepresentation += " ";
            priceRepresentation += context.getString(R.string.currency_label);
        }
        salePriceLabel.setText(priceRepresentation);
        rowView.setOnClickListener(v -> context.startActivity(
                new Intent(context, ExcursionActivity.class)
                        .putExtra("id", excursion.getId())));
        ProgressBar progressLike = rowView.findViewById(R.id.progress_like);
        final ImageButton favoriteButton = rowView.findViewById(R.id.favorite_button);
        // A request is sent only for an excursion marked favourite, and the progress indicator
        // stays visible until the reply or the failure callback hides it.
        favoriteButton.setOnClickListener(v -> {
            progressLike.setVisibility(View.VISIBLE);
            if (excursion.isFavorite()) {
                ApiClient.getApiService().removeLike(excursion.getId(), accessToken).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(@NonNull Call<Result> call, @NonNull Response<Result> response) {
                        if (RestHelper.isSuccessful(response)) {
                            favoriteButton.setImageResource(R.drawable.ic_favorite_disabled);
                            excursion.setFavorite(false);
                            // Removal by object rather than by position stays correct even if
                            // other rows left the list while the call was pending;
                            // notifyDataSetChanged then redraws without this row.
                            excursionsList.remove(excursion);
                            notifyDataSetChanged();
                        } else {
                            Alert.showError(context);
                        }
                        progressLike.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<Result> call, @NonNull Throwable t) {
                        Alert.showNetworkError(context);
                        progressLike.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        // The icon is chosen from the favourite flag while the row is built; the click handler
        // changes it only after a successful removal.
        if (excursion.isFavorite()) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_activated);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_disabled);
        }
        // Glide starts only when ImageHelper.isValidContext accepts the context. The launcher icon
        // shows while the image loads and when loading fails.
        if (ImageHelper.isValidContext(context)) {
            GlideApp.with(context)
                    .load(excursion.getImageUrl())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .apply(options.centerCrop())
                    .into(imageView);
        }
        return rowView;
    }
}
