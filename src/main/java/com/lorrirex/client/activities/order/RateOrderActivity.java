/*
 * Shows a screen where the user rates a finished order and sends the ratings with a comment.
 * onCreate reads the order id and price from the launching intent, binds the views through initUI
 * and wires the buttons. rateOrder posts both star ratings and the comment, then returns to
 * MainActivity on success. setTips fills a four-tab tip picker whose choice is not read anywhere
 * in this class.
 */
package com.lorrirex.client.activities.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.KeyboardUtil;
import com.lorrirex.client.utils.SP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the views found by initUI and the order data read from the intent extras.
 */
public class RateOrderActivity extends BaseActivity {
    private TabHost tabHost;
    private EditText commentField;
    private TextView priceLabel;
    private Button completeButton;
    private Button detailsButton;
    private RatingBar excursionRating;
    private RatingBar guideRating;

    /**
     * Stored so the lambdas and Retrofit callbacks can reach the activity for dialogs and intents.
     */
    private Context context;
    private int orderID;
    private double price;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_excursion);

        // Runs before any listener or label is set, because the lines below use the view fields
        // that initUI assigns.
        initUI();
        context = this;

        Bundle bundle = getIntent().getExtras();
        // With no extras, orderID stays 0 and price stays 0.0, so the label shows "0.0" and the
        // request is sent for order 0.
        if (bundle != null) {
            orderID = bundle.getInt("id");
            price = bundle.getDouble("price");
        }

        accessToken = SP.getAccessToken(context);
        commentField.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) KeyboardUtil.hideKeyboard(context, view);
        });
        // Shows the raw double, so a price of 1500 appears as "1500.0".
        priceLabel.setText(String.valueOf(price));

        completeButton.setOnClickListener(view -> rateOrder(orderID));
        detailsButton.setOnClickListener(view -> openDetails(orderID));
        setTips();
    }

    private void openDetails(int orderID) {
        Intent intent = new Intent(context, DetailsActivity.class);
        // The order id goes out under the key "orderID", not the "id" key this activity itself
        // reads.
        intent.putExtra("orderID", orderID);
        startActivity(intent);
    }

    private void rateOrder(int orderID) {
        // Only an empty comment is rejected, so a comment of just spaces passes and is sent as
        // typed.
        if (!commentField.getText().toString().isEmpty()) {
            ProgressDialog progress = ProgressDialog.show(
                    RateOrderActivity.this,
                    null,
                    getString(R.string.sending),
                    true
            );
            // Not cancelable, so the user cannot send a second request while this one is running;
            // each callback dismisses it.
            progress.setCancelable(false);

            Call<Result> call = ApiClient.getApiService().ratingByUser(
                    accessToken, orderID, excursionRating.getRating(),
                    guideRating.getRating(), commentField.getText().toString());

            call.enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call,
                                       Response<Result> response) {
                    progress.cancel();
                    // On success the activity finishes and a new MainActivity is started. On an
                    // HTTP error it stays open, so the user can edit and send again.
                    if (RestHelper.isSuccessful(response)) {
                        finish();
                        startActivity(new Intent(context, MainActivity.class));
                    } else {
                        Alert.showError(context);
                    }
                }

                @Override
                public void onFailure(Call<Result> call,
                                      Throwable t) {
                    Alert.showNetworkError(context);
                    progress.cancel();
                }
            });
        } else {
            Alert.showDialog(
                    context,
                    getString(R.string.no_comment),
                    getString(R.string.enter_comment)
            );
        }
    }

    private void setTips() {
        // setup() must be called before addTab on a TabHost found with findViewById, or adding
        // tabs fails.
        tabHost.setup();

        TabHost.TabSpec tabSpec0 = tabHost.newTabSpec("0%");
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("10%");
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("12%");
        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("15%");

        // Each tab shows one of the child views tab1 to tab4 from the layout, in the same order as
        // the percent labels.
        tabSpec0.setContent(R.id.tab1);
        tabSpec1.setContent(R.id.tab2);
        tabSpec2.setContent(R.id.tab3);
        tabSpec3.setContent(R.id.tab4);

        tabSpec0.setIndicator("0%");
        tabSpec1.setIndicator("10%");
        tabSpec2.setIndicator("12%");
        tabSpec3.setIndicator("15%");

        tabHost.addTab(tabSpec0);
        tabHost.addTab(tabSpec1);
        tabHost.addTab(tabSpec2);
        tabHost.addTab(tabSpec3);
    }

    @Override
    public void initUI() {
        commentField = findViewById(R.id.comment);
        excursionRating = findViewById(R.id.rate_excursion);
        guideRating = findViewById(R.id.rate_guide);
        priceLabel = findViewById(R.id.price_label);
        completeButton = findViewById(R.id.complete_button);
        detailsButton = findViewById(R.id.excursion_details);
        tabHost = findViewById(R.id.tips);
    }
}
