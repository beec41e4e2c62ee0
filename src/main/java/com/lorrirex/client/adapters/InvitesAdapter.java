/*
 * Shows pending excursion invitations, each with excursion details, the sender, and accept and
 * decline buttons. Accept sends the order id and decline sends the invitation's id through
 * ApiClient, both with the stored access token. On success, either call removes that invitation
 * from the list shared with the base ArrayAdapter and redraws. Tapping elsewhere on the row opens
 * ExcursionActivity for the invitation's excursion, and errors are reported through Alert.
 */
package com.lorrirex.client.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.ResultStatusBean;
import com.lorrirex.client.dto.WhoWithMe;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.GlideApp;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InvitesAdapter extends ArrayAdapter<WhoWithMe> {

    private List<WhoWithMe> invitesList;
    private Context context;
    /**
     * Shared across rows, with centerCrop applied to this same instance on each image load.
     */
    private RequestOptions options = new RequestOptions();
    private String accessToken;

    public InvitesAdapter(@NonNull Context context, List<WhoWithMe> invitesList, String accessToken) {
        super(context, R.layout.row_layout_invites, invitesList);
        this.invitesList = invitesList;
        this.context = context;
        this.accessToken = accessToken;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_layout_invites, null, true);
        // The click lambdas below capture this WhoWithMe, so each button acts on this invitation
        // even if row positions shift later.
        WhoWithMe inviter = invitesList.get(position);
        TextView nameLabel = rowView.findViewById(R.id.name_label);
        nameLabel.setText(inviter.getName());
        TextView placeLabel = rowView.findViewById(R.id.place_label);
        placeLabel.setText(inviter.getLocation());
        TextView priceLabel = rowView.findViewById(R.id.price_label);
        priceLabel.setText(String.valueOf(inviter.getPrice()));
        TextView timeLabel = rowView.findViewById(R.id.excursion_time);
        timeLabel.setText(inviter.getMinutes() + " " + context.getString(R.string.minutes));
        TextView whoInviteLabel = rowView.findViewById(R.id.who_invite_label);
        whoInviteLabel.setText(inviter.getWhoInvite());
        TextView shortLocationLabel = rowView.findViewById(R.id.short_location_label);
        shortLocationLabel.setText(inviter.getShortLocation());
        TextView descriptionLabel = rowView.findViewById(R.id.description_label);
        descriptionLabel.setText(inviter.getDescription());
        Button acceptButton = rowView.findViewById(R.id.accept_button);
        // Accept passes getOrderID while decline passes getId, so the two buttons send different
        // identifiers for the same invitation.
        acceptButton.setOnClickListener(v -> acceptInvite(inviter, inviter.getOrderID()));
        Button declineButton = rowView.findViewById(R.id.decline_button);
        declineButton.setOnClickListener(v -> declineInvite(inviter, inviter.getId()));
        rowView.setOnClickListener(v -> openExcursion(context, inviter.getExcursionID()));
        ImageView imageView = rowView.findViewById(R.id.excursion_image);
        // The launcher icon stands in while the image loads and when loading fails.
        GlideApp.with(context)
                .load(inviter.getImageUrl())
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .apply(options.centerCrop())
                .into(imageView);
        return rowView;
    }

    /**
     * The invitation is removed by itself, not by its row's index, so rows removed before the reply
     * arrived do not matter.
     */
    private void acceptInvite(final WhoWithMe invite, int orderID) {
        ApiClient.getApiService().acceptInvite(orderID, accessToken).enqueue(new Callback<ResultStatusBean>() {
            @Override
            public void onResponse(@NonNull Call<ResultStatusBean> call, @NonNull Response<ResultStatusBean> response) {
                ResultStatusBean statusBean = response.body();
                // Success needs a 2xx reply with a body, and inside it isSuccessful with status 0;
                // only then is the invitation removed.
                if (response.isSuccessful() && statusBean != null) {
                    if (statusBean.isSuccessful() && statusBean.getStatus() == 0) {
                        invitesList.remove(invite);
                        notifyDataSetChanged();
                    } else if (statusBean.getStatus() == 1) {
                        Alert.showError(context);
                    } else if (statusBean.getStatus() == 2) {
                        Alert.showDialog(context, R.string.tourist_limit_error, context.getString(R.string.maximum_tourist_hint));
                    }
                } else {
                    // Non-2xx replies and empty bodies both land here.
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultStatusBean> call, @NonNull Throwable t) {
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * Removes the declined invitation itself, wherever its row is by the time the reply arrives.
     */
    private void declineInvite(final WhoWithMe invite, int idFriendship) {
        ApiClient.getApiService().declineInvite(idFriendship, accessToken).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(@NonNull Call<Result> call, @NonNull Response<Result> response) {
                // RestHelper.isSuccessful decides success; any other reply keeps the row and shows
                // a generic error.
                if (RestHelper.isSuccessful(response)) {
                    invitesList.remove(invite);
                    notifyDataSetChanged();
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Result> call, @NonNull Throwable t) {
                // The stack trace is printed before the alert, so the cause of the network failure
                // reaches the log.
                t.printStackTrace();
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * The context is taken as a parameter, but the call site passes the adapter's own context.
     */
    private void openExcursion(Context context, int excursionId) {
        Intent intent = new Intent(context, ExcursionActivity.class);
        intent.putExtra("id", excursionId);
        context.startActivity(intent);
    }
}
