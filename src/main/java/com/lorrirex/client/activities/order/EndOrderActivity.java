/*
 * Shown after an excursion ends: it displays the price and a hint built from the intent extras,
 * and lets the user either order more time or complete and rate the order. Both buttons send a
 * status check through CheckStatusHelper with their own request code. onStatusReceived then opens
 * OrderAdditionalTimeActivity or RateOrderActivity only if the server still reports the order as
 * ended.
 */
package com.lorrirex.client.activities.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.constants.ExcursionConstants;
import com.lorrirex.client.interfaces.CheckStatusCallBack;
import com.lorrirex.client.rest.CheckStatusHelper;
import com.lorrirex.client.utils.Alert;

public class EndOrderActivity extends BaseActivity implements CheckStatusCallBack {
    private int orderID;
    private Context context;
    private Button completeOrder;
    private Button additionalTimeButton;
    private TextView hintLabel;
    private TextView priceLabel;
    private boolean additionTime;
    private String name;
    private int price;
    private boolean rated;

    /**
     * Request codes passed to CheckStatusHelper and handed back in onStatusReceived, telling which
     * button started the check.
     */
    private int requestComplete = 0;
    private int requestAdditionalTime = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_excursion);
        initUI();
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            orderID = extras.getInt("orderID");
            // The price arrives as a double and is truncated, so 149.99 becomes 149 and is later
            // passed to RateOrderActivity as 149.0.
            price = (int) extras.getDouble("price");
            name = extras.getString("name");
            additionTime = extras.getBoolean("additionTime");
            rated = extras.getBoolean("rated");
        }
        priceLabel.setText(String.valueOf(price));
        String hint;
        // With additionTime true, the additional-time button stays visible and gets its listener;
        // otherwise it is hidden and a different hint string is used.
        if (additionTime) {
            hint = getResources().getString(R.string.excursion_ended);
            additionalTimeButton.setOnClickListener(v -> orderAdditionalTime());
        } else {
            hint = getResources().getString(R.string.excursion_ended_additional);
            additionalTimeButton.setVisibility(View.INVISIBLE);
        }
        // An already rated order hides the complete button, leaving no way to start the rating
        // from here.
        if (rated) {
            completeOrder.setVisibility(View.INVISIBLE);
        } else {
            completeOrder.setOnClickListener(v -> completeOrder());
        }
        // The chosen resource is a format string whose placeholder takes the order name; a null
        // name is printed as "null".
        hint = String.format(hint, name);
        hintLabel.setText(hint);

    }

    private void orderAdditionalTime() {
        check(requestAdditionalTime);
    }

    private void completeOrder() {
        check(requestComplete);
    }

    private void check(int requestCode) {
        new CheckStatusHelper().checkStatus(context, orderID, requestCode, this);
    }

    @Override
    public void onStatusReceived(boolean success, int status, int requestCode) {
        if (success) {
            // Either ended status allows the next step; any other status leads only to a dialog.
            if (status == ExcursionConstants.ENDED ||
                    status == ExcursionConstants.ENDED_ADDITIONAL_TIME) {
                if (requestCode == requestAdditionalTime) {
                    Intent additionalTime = new Intent(context, OrderAdditionalTimeActivity.class);
                    additionalTime.putExtra("id", orderID);
                    startActivity(additionalTime);
                } else if (requestCode == requestComplete) {
                    Intent rateActivity = new Intent(context, RateOrderActivity.class);
                    rateActivity.putExtra("id", orderID);
                    rateActivity.putExtra("price", (double) price);
                    startActivity(rateActivity);
                } else {
                    // Reached only if the helper hands back a code other than 0 or 1.
                    Alert.showDialog(context, getString(R.string.imposible), getString(R.string.go_to_excursions_and_try_again));
                }
            } else {
                if (requestCode == requestAdditionalTime) {
                    // Both buttons show the same extra-time message when the order is no longer in
                    // an ended status.
                    Alert.showDialog(context, getString(R.string.imposible), getString(R.string.extra_time_already_started));
                } else if (requestCode == requestComplete) {
                    Alert.showDialog(context, getString(R.string.imposible), getString(R.string.extra_time_already_started));
                } else {
                    Alert.showDialog(context, getString(R.string.imposible), getString(R.string.go_to_excursions_and_try_again));
                }
            }
        } else {
            // success false covers a failed status request, which is reported as a network error.
            Alert.showNetworkError(context);
        }
    }



    @Override
    public void initUI() {
        priceLabel = findViewById(R.id.price_label);
        hintLabel = findViewById(R.id.end_excursion_hint);
        completeOrder = findViewById(R.id.complete_order_button);
        additionalTimeButton = findViewById(R.id.additional_time_button);
    }
}
