/*
 * Shows, one at a time, the users the server reports as interested in an excursion, and lets the
 * current user send one of them an invite. onCreate reads the excursion ID, name and order ID from
 * the intent extras. It finishes at once when the excursion ID is 0, and otherwise loads the list.
 * Once the list arrives, the like and dislike buttons step an index forward and back through it,
 * and the invite button opens a confirmation dialog. Confirming goes through prepareForInvite,
 * which asks the server for an order ID when none was passed; sendInvite then posts the chosen
 * user's ID against that order and moves to the next user. The position index and the order ID are
 * shared fields that these steps read and change, and back navigation returns the order ID to the
 * caller.
 */
package com.lorrirex.client.activities.invites;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.OrderID;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.User;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.ImageHelper;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Отображение потребителей, которые заинтересовались экскурсией.
 */
public class InterestUsersActivity extends BaseActivity {
    /**
     * Handler on the main looper, static and so shared by every instance of this activity;
     * confirmSendingInvite posts its dialog through it so the dialog is built on the UI thread.
     */
    private static final Handler toastHandler = new Handler(Looper.getMainLooper());

    private Context context;
    /**
     * Interested users from the last successful load; null until that response arrives, which is
     * why the paging and invite listeners are only attached in displayInterestUsers.
     */
    private List<User> users;
    private int excursionID;
    private String accessToken;
    private ImageView userAvatar;
    private Button inviteButton;
    private String excursionName;
    /**
     * Index of the user on screen; starts at -1 so that the first loadNextUser call moves it to 0.
     */
    private int position;
    /**
     * Order the invites belong to; 0 means no order yet, in which case prepareForInvite creates
     * one and stores its ID here so later invites reuse it.
     */
    private int orderID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest_users);
        initUI();
        context = this;
        // Set before any list arrives so that the first step forward lands on index 0.
        position = -1;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            excursionID = bundle.getInt("excursionID");
            excursionName = bundle.getString("excursionName");
            orderID = bundle.getInt("orderID");
        }
        // An ID of 0 covers both a missing extra and a missing bundle, since the field keeps its
        // default; the screen then finishes without calling the server.
        if (excursionID != 0) {
            accessToken = SP.getAccessToken(context);
            loadInterestUsers();
        } else {
            finish();
        }
    }

    /**
     * Get all interest user
     */
    private void loadInterestUsers() {
        // The request runs asynchronously; Retrofit delivers these callbacks on the Android main
        // thread, so they can touch views directly.
        ApiClient.getApiService().getAllInterestUsers(excursionID, accessToken).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (response.isSuccessful()) {
                    users = response.body();
                    // A successful response with no body yields null and gets the same error alert
                    // as an HTTP failure.
                    if (users != null) {
                        displayInterestUsers();
                    } else {
                        Alert.showError(context);
                    }
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * Отображаем потребителей, которые заинтересовались
     */
    private void displayInterestUsers() {
        // Shows the first user before wiring the buttons; with an empty list, position goes from
        // -1 to 0, is clamped back to -1, and nothing is drawn.
        loadNextUser();
        FloatingActionButton likeButton;
        FloatingActionButton dislikeButton;
        likeButton = findViewById(R.id.like_button);
        dislikeButton = findViewById(R.id.dislike_button);
        // Like moves forward and dislike moves back through the list; neither button calls the
        // server.
        likeButton.setOnClickListener(view -> loadNextUser());
        dislikeButton.setOnClickListener(view -> loadPreviousUser());
        inviteButton.setOnClickListener(view -> confirmSendingInvite());
    }

    /**
     * Подтвержние отправки приглашения
     */
    private void confirmSendingInvite() {
        // With no interested users there is nobody to invite.
        if (users.isEmpty()) {
            return;
        }
        // The dialog is built inside a posted runnable, and any exception while building or
        // showing it is only printed, so the screen stays as it was.
        toastHandler.post(() -> {
            try {
                AlertDialog alertDialog =
                        new AlertDialog.Builder(context).create();
                alertDialog.setTitle(getString(R.string.send_invites));
                alertDialog.setMessage(str(R.string.send_invite_to_walk));
                // The user ID is read from position when Send is pressed, not when the dialog
                // opens.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, str(R.string.send), (dialog, which) -> prepareForInvite(dialog, users.get(position).getId()));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, str(R.string.cancel), (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Sends an invite for one user ID against orderID; on success it dismisses the confirmation
     * dialog and steps to the next user, otherwise it shows an error or network alert.
     */
    public void sendInvite(DialogInterface dialog, int userInvitedId) {
        List<Integer> invites = new ArrayList<>();
        invites.add(userInvitedId);
        // Uses the batch invite endpoint with a one-element list.
        ApiClient.getApiService().sendInvites(accessToken, orderID, invites).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (RestHelper.isSuccessful(response)) {
                    dialog.dismiss();
                    // At the end of the list this only clamps position, so the last user stays on
                    // screen.
                    loadNextUser();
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

    // region Send invite
    private void prepareForInvite(DialogInterface dialog, int userInvitedId) {
        // Without a valid token, the not-authorised dialog is shown and no request is made.
        if (AuthUtil.isAuth(accessToken)) {
            // With no order yet, a non-cancelable progress dialog covers the request that creates
            // one, and the invite is sent only from its callback.
            if (orderID == 0) {
                ProgressDialog progress = ProgressDialog.show(context, null, getString(R.string.registering), true);
                progress.setCancelable(false);
                ApiClient.getApiService().prepare(accessToken, excursionID, false).enqueue(new Callback<OrderID>() {
                    @Override
                    public void onResponse(Call<OrderID> call, Response<OrderID> response) {
                        progress.cancel();
                        boolean success = false;
                        if (response.isSuccessful()) {
                            OrderID result = response.body();
                            if (result != null) {
                                orderID = result.getOrderID();
                                // A non-positive ID counts as failure: no invite is sent and a
                                // generic error is shown.
                                if (orderID > 0) {
                                    success = true;
                                    sendInvite(dialog,userInvitedId);
                                }
                            }
                        }
                        if (!success) {
                            Alert.show(context, getString(R.string.error));
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderID> call, Throwable t) {
                        progress.cancel();
                        Alert.showNetworkError(context);
                    }
                });
            } else {
                sendInvite(dialog, userInvitedId);
            }
        } else {
            Alert.notAuthDialog(this);
        }
    }
    // endregion

    /**
     * Переключить на следущего потребителя
     */
    private void loadNextUser() {
        // Steps forward; past the end it pulls position back to the last index and leaves the
        // caption and avatar unchanged. Example: with 3 users at position 2, position becomes 3
        // and is reset to 2.
        position++;
        if (position >= users.size()) {
            position = users.size() - 1;
        } else {
            String name = users.get(position).getName();
            // An empty name is replaced by a placeholder string before the excursion text is
            // appended.
            if (name.isEmpty()) {
                name = getString(R.string.not_selected);
            }
            name += getString(R.string.likes_this_walk) + excursionName;
            ((TextView) findViewById(R.id.invite_description_label)).setText(name);
            // Glide starts only when the context passes ImageHelper's check, so the caption can
            // change while the avatar stays as it was.
            if (ImageHelper.isValidContext(context)) {
                User user = users.get(position);
                GlideApp.with(context).load(user.getAvatarUrl()).centerCrop().into(userAvatar);
            }
        }
    }

    /**
     * Переключить на предыдущего потребителя
     */
    private void loadPreviousUser() {
        // Mirrors loadNextUser: stepping back from 0 gives -1, which is reset to 0, and the screen
        // is left as it is.
        position--;
        if (position < 0) {
            position = 0;
        } else {
            String name = users.get(position).getName();
            if (name.isEmpty()) {
                name = getString(R.string.not_selected);
            }
            name += getString(R.string.likes_this_walk) + excursionName;
            ((TextView) findViewById(R.id.invite_description_label)).setText(name);
            if (ImageHelper.isValidContext(context)) {
                User user = users.get(position);
                GlideApp.with(context).load(user.getAvatarUrl()).centerCrop().into(userAvatar);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // close stores the order ID as the result and finishes before the default back handling
        // runs, so the caller receives an order that was created here.
        close();
        super.onBackPressed();
    }

    private void close() {
        Intent intent = new Intent();
        // Holds 0 when no order was passed in or created.
        intent.putExtra("orderID", orderID);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Initialize UI components
     */
    @Override
    public void initUI() {
        // Runs before context and the user list are set, so it only looks up views.
        userAvatar = findViewById(R.id.presentation);
        inviteButton = findViewById(R.id.button_invite);
    }
}
