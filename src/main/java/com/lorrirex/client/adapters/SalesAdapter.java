/*
 * Renders each Excursion in the list as a sale row showing name, location, the sale-price label,
 * price, duration and an image loaded with Glide. A heart button toggles the favorite state on the
 * server. It checks the stored access token, shows a progress spinner and calls removeLike or
 * setLike depending on the excursion's current flag. Only a successful response changes the flag
 * and the icon and refreshes the list. Tapping anywhere else on the row opens ExcursionActivity
 * for that excursion's id.
 */
package com.lorrirex.client.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.lorrirex.client.R;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.GlideApp;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SalesAdapter extends ArrayAdapter<Excursion> {

    private Activity activity;
    private List<Excursion> excursionsList;
    /**
     * A single RequestOptions object shared by every row's image load; centerCrop is applied to it
     * inside getView.
     */
    private RequestOptions options=new RequestOptions();
    /**
     * Used twice: AuthUtil.isAuth decides whether the favorite button may call the server, and the
     * same token is sent with setLike and removeLike.
     */
    private String accessToken;

    /**
     * The same list reference goes to ArrayAdapter, which uses it for the row count, and to
     * excursionsList, which getView reads by position.
     */
    public SalesAdapter(Activity activity, List<Excursion> excursionsList, String accessToken) {
        super(activity, R.layout.row_layout_excursion_on_sale, excursionsList);
        this.activity = activity;
        this.excursionsList = excursionsList;
        this.accessToken = accessToken;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused, so every view state
        // below is set from the Excursion alone.
        View listViewItem = inflater.inflate(R.layout.row_layout_excursion_on_sale, null, true);

        // Set the selected values depending on position
        Excursion excursion = excursionsList.get(position);

        TextView nameTextView = listViewItem.findViewById(R.id.name_label);
        nameTextView.setText(excursion.getName());

        TextView locationTextView = listViewItem.findViewById(R.id.place_label);
        locationTextView.setText(excursion.getLocation());

        TextView oldPriceTextView = listViewItem.findViewById(R.id.excursion_price_old);
        // A sale price of zero or less hides this label, for example 0 gives no label and 500
        // shows "500"; the label shows getSalePrice, not getPrice.
        if (excursion.getSalePrice()<=0){
            oldPriceTextView.setVisibility(View.GONE);
        }else{
            oldPriceTextView.setText(String.valueOf(excursion.getSalePrice()));
        }

        TextView priceTextView = listViewItem.findViewById(R.id.sale_price);
        // A price of exactly 0 shows the "free" string; otherwise, for example, 1200 becomes "1200
        // " followed by the currency label.
        priceTextView.setText(excursion.getPrice()==0 ? activity.getString(R.string.free) :
                String.valueOf(excursion.getPrice())+" "+activity.getString(R.string.currency_label));

        TextView timeToGuideTextView = listViewItem.findViewById(R.id.excursion_time);
        // For example, 90 minutes is shown as "90 " followed by the minutes string.
        timeToGuideTextView.setText(excursion.getMinutes()+" "+activity.getString(R.string.minutes));

        ProgressBar progressLike=listViewItem.findViewById(R.id.progress_like);

        ImageButton favoriteImageButton = listViewItem.findViewById(R.id.favorite_button);
        // Without a valid token the tap only opens the not-authorised dialog; otherwise the
        // current favorite flag picks which server call to make.
        favoriteImageButton.setOnClickListener(v -> {
            if (AuthUtil.isAuth(accessToken)) {
                // Shown before either call; each callback hides it again when the call finishes.
                progressLike.setVisibility(View.VISIBLE);
                if (excursion.isFavorite()) {
                    // The flag and icon change only on a successful response; an error response or
                    // a network failure leaves the excursion still marked favorite.
                    ApiClient.getApiService().removeLike(excursion.getId(), accessToken).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (RestHelper.isSuccessful(response)){
                                favoriteImageButton.setImageResource(R.drawable.ic_favorite_disabled);
                                excursion.setFavorite(false);
                                // Redraws the list so rows rebuilt by getView read the updated
                                // flag.
                                notifyDataSetChanged();
                            }else {
                                Alert.showError(activity);
                            }
                            progressLike.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Alert.showNetworkError(activity);
                            progressLike.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    // Mirrors the remove branch: the excursion becomes favorite only after
                    // RestHelper reports success.
                    ApiClient.getApiService().setLike(excursion.getId(), accessToken).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (RestHelper.isSuccessful(response)){
                                excursion.setFavorite(true);
                                favoriteImageButton.setImageResource(R.drawable.ic_favorite_activated);
                                notifyDataSetChanged();
                            }else {
                                Alert.showError(activity);
                            }
                            progressLike.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            Alert.showNetworkError(activity);
                            progressLike.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } else {
                Alert.notAuthDialog(activity);
            }
        });

        //set image if it's favorite or not
        if (excursion.isFavorite()) {
            // When the excursion is not a favorite, the button keeps the icon defined in the row
            // layout.
            favoriteImageButton.setImageResource(R.drawable.ic_favorite_activated);
        }

        // The excursion id is passed under the "id" extra.
        listViewItem.setOnClickListener(v -> {
            activity.startActivity(new Intent(activity, ExcursionActivity.class).putExtra("id", excursion.getId()));
        });

        ImageView imageView = listViewItem.findViewById(R.id.excursion_image);
        // The launcher icon is shown while the image loads and also if loading fails; the image is
        // center-cropped into the view.
        GlideApp.with(activity)
                .load(excursion.getImageUrl())
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .apply(options.centerCrop())
                .into(imageView);

        return listViewItem;
    }
}
