/*
 * Shows a summary of one order. Each onResume shows the loading indicator and loads the order by
 * its id, then fills in the name, the localized status and the base and additional minutes. It
 * then loads the guide to show the guide's name. Every callback of both requests stops the loading
 * indicator, so it is already hidden after the order step while the guide request may still be
 * running.
 */
package com.lorrirex.client.activities.order;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.Guide;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.helpers.StatusHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.SP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailsActivity extends BaseActivity {

    private Context context;
    /**
     * Taken from the int extra orderID; a missing extra reads as 0, which closes the screen.
     */
    private int orderID;
    private TextView excursionNameLabel;
    private TextView orderStatusLabel;
    private String accessToken;
    private Order order;
    private TextView timeLabel;
    private TextView additionalTimeLabel;
    private TextView guideNameLabel;
    private Guide guide;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        initUI();
        context = this;
        accessToken = SP.getAccessToken(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderID = extras.getInt("orderID");
            if (orderID == 0) {
                // finish() only schedules closing, so the rest of onCreate still runs; with no
                // extras at all the check is skipped.
                finish();
            }
        }
        okButton.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume refreshes the data each time the screen returns to the foreground,
        // not just on creation.
        beginLoading();
        loadOrder();
    }

    private void loadOrder() {
        Call<Order> call = ApiClient.getApiService().loadOrder(accessToken, orderID, LangUtil.getLanguage());
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (response.isSuccessful()) {
                    order = response.body();
                    if (order != null) {
                        excursionNameLabel.setText(order.getName());
                        orderStatusLabel.setText(StatusHelper.getStatus(context, order.getStatus()));
                        // Example: 60 base minutes and 15 additional minutes give "60 " and "15 "
                        // followed by the minutes string resource.
                        String time = order.getMinutes() + " " + context.getString(R.string.minutes);
                        timeLabel.setText(time);
                        String additionTime = order.getAdditionalMinutes() + " " + context.getString(R.string.minutes);
                        additionalTimeLabel.setText(additionTime);
                        // The guide request starts only after a non-null order, because the guide
                        // id comes from it.
                        loadGuide(order.getGuideID());

                    } else {
                        Alert.showError(context);
                    }
                } else {
                    Alert.showError(context);
                }
                // This runs on every HTTP status, including non-2xx responses.
                stopLoading();
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                Alert.showNetworkError(context);
                stopLoading();
            }
        });

    }

    private void loadGuide(int guideID) {
        Call<Guide> call = ApiClient.getApiService().loadGuide(accessToken, guideID);
        call.enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (response.isSuccessful()) {
                    guide = response.body();
                    if (guide != null) {
                        guideNameLabel.setText(guide.getName());
                    } else {
                        Alert.showError(context);
                    }
                }
                // Called for any HTTP outcome; a non-2xx guide response leaves the name blank
                // without an alert.
                stopLoading();
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                Alert.showNetworkError(context);
                stopLoading();
            }
        });
    }


    @Override
    public void initUI() {
        excursionNameLabel = findViewById(R.id.name_value);
        orderStatusLabel = findViewById(R.id.status_value);
        timeLabel = findViewById(R.id.time_value);
        additionalTimeLabel = findViewById(R.id.additional_time_value);
        guideNameLabel = findViewById(R.id.guide_name_value);
        okButton = findViewById(R.id.ok_button);
    }
}
