/*
 * Lets the user score an excursion with a rating bar and an optional comment, then sends both,
 * with the stored access token, through the API service. The excursion comes from the "id" extra.
 * On a successful reply the screen closes; otherwise an error alert is shown and the form stays
 * open so the user can send again.
 */
package com.lorrirex.client.activities.excursion;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.SP;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddRatingActivity extends BaseActivity {

    private Context context;
    /**
     * Stays 0 if the screen is started without extras.
     */
    private int excursionID;
    private RatingBar ratingBar;
    private EditText commentField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rating);
        // Kept so the anonymous Retrofit callback can reach the activity for its alerts.
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            excursionID = extras.getInt("id");
        }

        initUI();

        Button ok = findViewById(R.id.send_button);
        ok.setOnClickListener(view -> sendRating());
    }

    @Override
    public void initUI() {
        ratingBar = findViewById(R.id.rating_bar);
        commentField = findViewById(R.id.comment);
    }

    private void sendRating() {
        String token = SP.getAccessToken(context);
        String comment = commentField.getText().toString();
        // RatingBar returns a float, which is widened to double here for the API call.
        double rating = ratingBar.getRating();
        ApiClient.getApiService().setRating(token, excursionID, rating, comment).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (RestHelper.isSuccessful(response)) {
                    // Going back closes this screen once the server accepts the rating; Retrofit
                    // on Android runs this callback on the main thread, so UI calls here are
                    // allowed.
                    onBackPressed();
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
