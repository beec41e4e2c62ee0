/*
 * Lets the user choose a length of extra time for an order and sends it to the server in minutes.
 * The time label opens a time picker whose listener stores hour and minute and rewrites the label.
 * The order button converts them to minutes and, on a successful result, closes this screen and
 * opens MainActivity.
 */
package com.lorrirex.client.activities.order;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.DateHelper;
import com.lorrirex.client.helpers.RangeTimePickerDialog;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.SP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderAdditionalTimeActivity extends BaseActivity {

    private Context context;
    /**
     * Order id from the int extra id; it is 0 when missing, which orderTime treats as an error.
     */
    private int id;
    private int hour;
    private int minute;
    private TextView timeLabel;
    private Button orderTime;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_additional_time);
        initUI();
        context = this;
        accessToken = SP.getAccessToken(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getInt("id");
        }
        // With hour left at 0, the request is 10 minutes if the user never opens the picker.
        minute = 10;
        String timeText = getString(R.string.base_time);
        if(timeLabel != null){
            timeLabel.setText(timeText);
            timeLabel.setOnClickListener(v -> selectTime());
        }
        orderTime.setOnClickListener(v -> orderTime(id));

    }

    private void orderTime(int orderID) {
        // Example: picking 1 hour and 25 minutes gives 1 * 60 + 25 = 85 minutes.
        int time = hour * 60 + minute;
        if (orderID != 0) {
            ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.sending), true);
            // Not cancelable, so the user cannot dismiss it while the request is in flight; both
            // callbacks close it.
            progressDialog.setCancelable(false);
            Call<Result> call = ApiClient.getApiService().orderAdditionalTime(orderID, time, accessToken);
            call.enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    progressDialog.cancel();
                    // HTTP success alone is not enough: the Result body must also pass
                    // RestHelper.isSuccessful, and a 2xx response with a failing result shows the
                    // extra-time message.
                    boolean success = RestHelper.isSuccessful(response);
                    if (response.isSuccessful()) {
                        if (success) {
                            // This screen is closed rather than kept under MainActivity in the
                            // back stack.
                            finish();
                            startActivity(new Intent(context, MainActivity.class));
                        } else {
                            Alert.showDialog(context, getString(R.string.imposible), getString(R.string.extra_time_already_started));
                        }
                    } else {
                        Alert.showNetworkError(context);
                    }
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    progressDialog.cancel();
                    Alert.showNetworkError(context);
                }
            });
        } else {
            Alert.showError(this);
        }
    }


    private void selectTime() {
        // The 0 and 10 passed here match the defaults of hour and minute set in onCreate.
        RangeTimePickerDialog rt = new RangeTimePickerDialog(context, timeSetListener, 0, 10, true);
        rt.setMin(0, 10);
        rt.show();
    }

    /**
     * Kept as a field so selectTime can pass it to each new dialog; it updates both values that
     * orderTime reads.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = (timePicker, selectedHour, selectedMinute) -> {
        hour = selectedHour;
        minute = selectedMinute;
        String timeString = DateHelper.timeFormat(hour) + " "
                + getString(R.string.hour)
                + " " + DateHelper.timeFormat(minute) + " " +
                getString(R.string.min);
        if (timeLabel != null) {
            timeLabel.setText(timeString);
        }
    };


    @Override
    public void initUI() {
        timeLabel = findViewById(R.id.time_label);
        orderTime = findViewById(R.id.order_time_button);
    }
}
