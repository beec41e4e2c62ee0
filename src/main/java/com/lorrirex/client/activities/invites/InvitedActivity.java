/*
 * Lists the tourists attached to an order with every row pre-checked, and lets the user uncheck
 * some and save the rest to the server. Each resume rereads the token and order ID and fetches the
 * list again, which replaces the adapter and checks every row anew. The save button sends the user
 * IDs of the checked rows unless more than three are checked, and a successful save shows a dialog
 * that finishes the activity.
 */
package com.lorrirex.client.activities.invites;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.adapters.InvitedAdapter;
import com.lorrirex.client.dto.InvitedTourist;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InvitedActivity extends BaseActivity {

    private static final Handler toastHandler = new Handler(Looper.getMainLooper());

    /**
     * Tourists from the latest fetch; updateInvites indexes it by checked row position.
     */
    private List<InvitedTourist> users;
    private Context context;
    /**
     * Read from the extras on every resume; stays 0 when they are missing.
     */
    private int orderID;
    private String accessToken;
    private ListView contactsList;
    private Button acceptButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_invited);
        initUI();
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        accessToken = SP.getAccessToken(context);
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            orderID = arguments.getInt("orderID");
        }
        // Runs on every resume, so returning to this screen discards any checks the user changed.
        getInvitedUsers();
    }

    private void updateInvites() {
        SparseBooleanArray checkedItems = contactsList.getCheckedItemPositions();
        // More than 3 checked rows shows the limit alert and sends nothing.
        if (contactsList.getCheckedItemCount() > 3) {
            String hint = getString(R.string.maximum_tourist_hint);
            Alert.showDialog(context, getString(R.string.tourist_limit_error), hint);
        } else {
            List<Integer> invites = new ArrayList<>();
            // Only true entries count. Example: with four tourists and row 1 unchecked, the IDs of
            // rows 0, 2 and 3 are sent.
            for (int index = 0; index < checkedItems.size(); index++) {
                if (checkedItems.valueAt(index)) {
                    int key = checkedItems.keyAt(index);
                    // Each entry wraps a user, and the ID sent is that of the wrapped user.
                    int userID = users.get(key).getUser().getId();
                    invites.add(userID);
                }
            }
            // The request carries the checked IDs for orderID; with no row checked, the list is
            // empty.
            ApiClient.getApiService().updateInvites(accessToken, orderID, invites).enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    if (RestHelper.isSuccessful(response)) {
                        // Shown on the main thread; its button and any dismissal both finish the
                        // activity.
                        toastHandler.post(() -> {
                            try {
                                AlertDialog alertDialog =
                                        new AlertDialog.Builder(context).create();
                                alertDialog.setTitle(getString(R.string.invites_updated));
                                alertDialog.setMessage("");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "\u041e\u043a", (dialog, which) -> finish());
                                alertDialog.setOnDismissListener(dialog -> finish());
                                alertDialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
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

    private void getInvitedUsers() {
        // Non-cancelable progress dialog while the order's tourists load; both callbacks cancel it
        // first.
        ProgressDialog progress = ProgressDialog.show(context, null,
                getString(R.string.sync), true);
        progress.setCancelable(false);
        ApiClient.getApiService().acceptedInvites(accessToken, orderID).enqueue(new Callback<List<InvitedTourist>>() {
            @Override
            public void onResponse(Call<List<InvitedTourist>> call, Response<List<InvitedTourist>> response) {
                progress.cancel();
                if (response.isSuccessful()) {
                    users = response.body();
                    if (users != null && !users.isEmpty()) {
                        InvitedAdapter adapter = new InvitedAdapter(context, users);
                        contactsList.setAdapter(adapter);
                        // Every row starts checked, so saving without changes sends every tourist
                        // back.
                        for (int index = 0; index < users.size(); index++) {
                            contactsList.setItemChecked(index, true);
                        }
                        acceptButton.setVisibility(View.VISIBLE);
                        acceptButton.setEnabled(true);
                        // The listener is attached only once there are rows to send.
                        acceptButton.setOnClickListener(view -> updateInvites());
                    } else {
                        // With no tourists the save button is hidden and disabled; an HTTP error
                        // leaves it as it was.
                        acceptButton.setVisibility(View.GONE);
                        acceptButton.setEnabled(false);
                    }
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<List<InvitedTourist>> call, Throwable t) {
                progress.cancel();
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * Initialize UI components
     */
    @Override
    public void initUI() {
        // Both fields are looked up before context is set; the save button's listener is attached
        // later, once tourists load.
        contactsList = findViewById(R.id.list_contacts);
        acceptButton = findViewById(R.id.update_invite);
    }
}
