/*
 * Runs the form for one support question: onCreate reads the topic from the extras and binds the
 * views, and the send button calls sendQuestion. sendQuestion reads the stored access token and
 * the typed text, starts the loading indicator and sends the request. The callbacks run once the
 * request finishes. onResume repeats the login check every time the screen comes to the front.
 */
package com.lorrirex.client.activities.support;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.FirebaseAnaliticsUtils;
import com.lorrirex.client.utils.SP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends one support question under the topic handed over in the extra "title", and closes only
 * when the server accepts it. On failure the typed text stays.
 */
public class AddSupportQuestion extends BaseActivity {

    private Context context;
    private String title;
    private EditText questionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_support_question);
        // Kept as a field so the anonymous Retrofit callback can use the activity as its Context.
        context = this;
        setTitle(R.string.support);

        Bundle extras = getIntent().getExtras();
        // Without extras, title stays null: the label gets null text and encode sends "" as the
        // topic.
        if (extras != null) {
            title = extras.getString("title");
        }

        // Must come after title is read so the label shows it, and before the click listener,
        // since sendQuestion uses questionField.
        initUI();

        Button send = findViewById(R.id.support_send_button);
        send.setOnClickListener(view -> sendQuestion());
    }

    @Override
    public void initUI() {
        TextView titleLabel = findViewById(R.id.support_question_title);
        titleLabel.setText(title);
        questionField = findViewById(R.id.support_question_body);
        loading = findViewById(R.id.loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so an expired token
        // is caught when the user comes back.
        if (!AuthUtil.isAuth(SP.getAccessToken(context))) {
            Alert.notAuthDialog(this);
        }
    }

    private void sendQuestion() {
        String token = SP.getAccessToken(context);
        // An empty field is sent as it is; nothing here checks for it.
        String body = questionField.getText().toString();
        beginLoading();
        // sendQuestion sends title and body as given, so they are percent-encoded here.
        ApiClient.getApiService().sendQuestion(token, encode(title), encode(body)).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // Called first in both outcomes, so the indicator stops before any alert shows.
                stopLoading();
                if (RestHelper.isSuccessful(response)) {
                    FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(context,
                            FirebaseAnaliticsUtils.EVENT_SUPPORT_ASK_QUESTION);
                    Alert.show(context, getString(R.string.support_question_sent));
                    finish();
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                stopLoading();
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * Form-encodes with UTF-8 and turns null into "", so "a b?" becomes "a+b%3F".
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run;
            // wrapping the exception spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
