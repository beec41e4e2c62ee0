/*
 * Lets the user cancel an order by picking a reason from a list and sending a comment. onCreate
 * reads the order and guide details from the intent and fills the list from ReasonsHelper, closing
 * at once if there are none. Tapping a reason stores it and copies it into the comment field.
 * refuse() sends that comment text, and on success goToCancelActivity opens CancelOrderActivity
 * with the order details.
 */
package com.lorrirex.client.activities.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.ReasonsHelper;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores the intent extras only so goToCancelActivity can pass them on after the server accepts
 * the cancellation.
 */
public class RefuseExcursionActivity extends BaseActivity {
    private Button refuse;
    private Button cancel;
    private ListView reasonsList;
    private EditText comment;
    private Context context;
    private ArrayList<String> reasons;
    /**
     * Stays null until a list item is tapped, and refuse() uses that to tell whether a reason was
     * picked.
     */
    private String reason;
    private String accessToken;
    private int orderID;
    private String name;
    private String guideName;
    private String guidePhone;
    private Long excursionStartTime;
    private Long excursionEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activty_refuse_excursion);

        initUI();
        context = this;
        accessToken = SP.getAccessToken(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key yields 0 from getInt and getLong, so excursionStartTime and
            // excursionEndTime become 0 rather than null.
            orderID = bundle.getInt("orderID");
            name = bundle.getString("name");
            guideName = bundle.getString("guideName");
            guidePhone = bundle.getString("guidePhone");
            excursionStartTime = bundle.getLong("excursionStartTime");
            excursionEndTime = bundle.getLong("excursionEndTime");
        }

        refuse.setOnClickListener(view -> refuse());
        cancel.setOnClickListener(view -> onBackPressed());

        // With no reasons there is nothing to choose from, so the screen closes right after
        // opening.
        reasons = ReasonsHelper.getReasons(context);
        if (!reasons.isEmpty()) {
            ArrayAdapter<String> reasonsAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_list_item_single_choice,
                    reasons);
            // The chosen reason is copied into the comment field, where the user can still edit it
            // before sending.
            reasonsList.setOnItemClickListener((adapterView, view, position, id) -> {
                reason = reasons.get(position);
                comment.setText(reason);
            });
            reasonsList.setAdapter(reasonsAdapter);
        } else {
            finish();
        }
    }

    private void refuse() {
        // Only a tapped reason is checked. The text sent is whatever is in the comment field, so
        // an edited or cleared comment goes out instead of the reason.
        if (reason != null) {
            ProgressDialog progressDialog =
                    ProgressDialog.show(
                            context,
                            null,
                            getString(R.string.sending),
                            true
                    );
            progressDialog.setCancelable(false);

            String commentText = comment.getText().toString();
            // The request carries the access token read in onCreate, the order id (0 if no
            // extras), and the comment text.
            Call<Result> call = ApiClient.getApiService().cancel(accessToken, orderID, commentText);
            call.enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call,
                                       Response<Result> response) {
                    progressDialog.cancel();
                    if (RestHelper.isSuccessful(response)) {
                        // The cancel screen is opened only after the server accepts the request.
                        // On an HTTP or network error the user stays here and can send again.
                        goToCancelActivity();
                    } else {
                        Alert.showError(context);
                    }
                }

                @Override
                public void onFailure(Call<Result> call,
                                      Throwable t) {
                    progressDialog.cancel();
                    Alert.showNetworkError(context);
                }
            });
        } else {
            Alert.showDialog(
                    context,
                    getString(R.string.reason_not_selected),
                    getString(R.string.enter_reason)
            );
        }
    }

    private void goToCancelActivity() {
        finish();
        Intent intent = new Intent(context, CancelOrderActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the current task's activities, so
        // CancelOrderActivity becomes the root and Back cannot return to the order screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("name", name);
        intent.putExtra("guideName", guideName);
        intent.putExtra("guidePhone", guidePhone);
        // The times are passed on as stored, so with no extras they go out as null, and with
        // missing keys they go out as 0.
        intent.putExtra("excursionStartTime",excursionStartTime);
        intent.putExtra("excursionEndTime", excursionEndTime);
        startActivity(intent);
    }

    @Override
    public void initUI() {
        reasonsList = findViewById(R.id.reasons_list);
        comment = findViewById(R.id.comment);
        refuse = findViewById(R.id.refuse_button);
        cancel = findViewById(R.id.cancel_button);
    }
}
