/*
 * Collects a custom excursion request from the user: a date, a meeting time, a duration,
 * interests, a meeting place, a description and a price. Three dialog listeners write startDate,
 * hour and minute, and duration. The interest ids come back from SelectInterestActivity through
 * onActivityResult. applyOrder turns these values into start and finish times in epoch
 * milliseconds and posts them to startCustomSearch, opening MainActivity on success.
 */
package com.lorrirex.client.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.customExcursion.SelectInterestActivity;
import com.lorrirex.client.constants.RequestConstants;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.helpers.CustomExcursionHelper;
import com.lorrirex.client.helpers.DateHelper;
import com.lorrirex.client.helpers.InterestHelper;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.DateTimeUtils;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomExcursionFragment extends BaseFragment {

    private Context context;
    private FragmentActivity activity;
    private String accessToken;

    /**
     * Shared by the pickers: it supplies their starting values and is overwritten by the date
     * listener once a date is chosen.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Midnight of the chosen date in milliseconds; it stays 0 until a date is picked.
     */
    private long startDate;
    /**
     * Length of the meeting in minutes, built from the hours and minutes chosen in the duration
     * picker.
     */
    public int duration;
    public int hour;
    public int minute;

    /**
     * Sent to SelectInterestActivity as the current selection and replaced by the list that
     * activity returns.
     */
    private ArrayList<Integer> selectedInterestsID;

    private TextView meetDateText;
    private TextView meetTimeText;
    private TextView meetDurationText;
    private TextView interestText;
    private EditText meetLocationText;
    private EditText offerText;
    private EditText moneyValue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and activity are captured once here and used later by click handlers and network
        // callbacks.
        context = getContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_order, container, false);
        setHasOptionsMenu(true);

        if (activity != null) activity.setTitle(getString(R.string.apply_order));

        TableRow interestLabel = view.findViewById(R.id.interest_row);
        interestLabel.setOnClickListener(v -> changeInterest());

        TableRow durationLabel = view.findViewById(R.id.duration_row);
        durationLabel.setOnClickListener(v -> changeMeetDuration());

        TableRow meetTimelabel = view.findViewById(R.id.meet_time_row);
        meetTimelabel.setOnClickListener(v -> changeMeetTime());

        TableRow meetDateLabel = view.findViewById(R.id.meet_date_row);
        meetDateLabel.setOnClickListener(v -> changeMeetDate());

        interestText = view.findViewById(R.id.interest_body);

        offerText = view.findViewById(R.id.offer_body);
        meetLocationText = view.findViewById(R.id.meet_location_body);

        meetDurationText = view.findViewById(R.id.duration_body);
        meetTimeText = view.findViewById(R.id.meet_time_body);
        meetDateText = view.findViewById(R.id.meet_date_body);

        moneyValue = view.findViewById(R.id.price_label);
        selectedInterestsID = new ArrayList<>();

        Button offerButton = view.findViewById(R.id.offer_button);
        offerButton.setOnClickListener(v -> applyOrder());

        Button blankButton = view.findViewById(R.id.blank_button);
        blankButton.setOnClickListener(v -> {
            // NEW_TASK together with CLEAR_TASK discards the current task's back stack, so
            // MainActivity starts as the only activity in it.
            Intent intent = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        accessToken = SP.getAccessToken(context);
        // The check runs on every resume; without a token a dialog is shown, but the form stays
        // open.
        if (!AuthUtil.isAuth(accessToken)) Alert.notAuthDialog(activity);
    }

    private void changeInterest() {
        Intent intent = new Intent(context, SelectInterestActivity.class);
        intent.putExtra("selectedInterestsID", selectedInterestsID);
        // The request code must match the case in onActivityResult.
        startActivityForResult(intent, RequestConstants.REQUEST_SELECT_INTEREST);
    }

    private void changeMeetDuration() {
        // A time picker in 24-hour mode is reused to choose a duration: the chosen hours and
        // minutes become a length of time, not a time of day.
        TimePickerDialog mTimePicker = new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                minutes, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), true);
        mTimePicker.show();
    }

    private void changeMeetTime() {
        TimePickerDialog mTimePicker = new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                time, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        mTimePicker.show();
    }

    private void changeMeetDate() {
        DatePickerDialog datePicker = new DatePickerDialog(activity, date,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }


    private void applyOrder() {
        // An empty price field sends 0; text that fails to parse resets the field to "0", shows a
        // dialog and stops the order.
        double price = 0;
        try {
            String priceString = moneyValue.getText().toString();
            if (!priceString.isEmpty()) price = Double.parseDouble(priceString);
        } catch (Exception e) {
            moneyValue.setText("0");
            Alert.showDialog(context, "Нет суммы", "Введите сумму");
            return;
        }

        // Worked example: with startDate at midnight, hour 14 and minute 30, the offset is
        // (14·60+30)·60·1000 = 52,200,000 ms; a duration of 90 then makes finish 5,400,000 ms
        // later. The 1000L keeps the arithmetic in long.
        long start = startDate + ((hour * 60) + minute) * 60 * 1000L;
        long finish = start + duration * 60 * 1000L;

        String description = offerText.getText().toString();
        String meetLocation = meetLocationText.getText().toString();

        // The request is sent only when CustomExcursionHelper.check returns true for the start
        // time and the selected interests.
        if (CustomExcursionHelper.check(context, start, selectedInterestsID)) {
            ApiClient.getApiService().startCustomSearch(accessToken, start, finish, selectedInterestsID, meetLocation, description, price).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if (RestHelper.isSuccessful(response)) {
                        // Unlike the blank button, success opens MainActivity without clearing the
                        // task.
                        startActivity(new Intent(context, MainActivity.class));
                    } else {
                        Alert.showError(context);
                    }
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    Alert.showNetworkError(context);
                }
            });
        }
    }

    private DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The time of day is zeroed so that startDate marks the start of the day; applyOrder adds
        // the chosen hour and minute on top of it.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        startDate = calendar.getTimeInMillis();
        String dateString = DateTimeUtils.millisecondsToDate(calendar.getTime());
        meetDateText.setText(dateString);
    };

    private TimePickerDialog.OnTimeSetListener time = (timePicker, sHour, sMinute) -> {
        hour = sHour;
        minute = sMinute;
        // Each part is passed through DateHelper.timeFormat before being joined as h:m.
        String h = DateHelper.timeFormat(hour);
        String m = DateHelper.timeFormat(minute);
        meetTimeText.setText(h + ":" + m);
    };


    private TimePickerDialog.OnTimeSetListener minutes = (timePicker, sHour, sMinute) -> {
        // For example, picking 1 hour 45 minutes gives duration = 1·60 + 45 = 105 minutes.
        duration = sHour * 60 + sMinute;
        String h = DateHelper.timeFormat(sHour);
        String m = DateHelper.timeFormat(sMinute);
        meetDurationText.setText(h + ":" + m);
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the interest request is handled, and only when it returns data; a result without
        // data leaves the earlier selection untouched.
        switch (requestCode) {
            case RequestConstants.REQUEST_SELECT_INTEREST:
                if (data != null) {

                    // The whole selection is replaced by the "result" extra, and the label is
                    // rebuilt from the new ids.
                    selectedInterestsID = data.getIntegerArrayListExtra("result");
                    interestText.setText(InterestHelper.getUserInterests(context, selectedInterestsID));
                }
                break;
            default:
                break;
        }

    }

}
