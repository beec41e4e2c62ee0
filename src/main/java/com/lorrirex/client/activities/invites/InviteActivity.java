/*
 * Matches the phone numbers in the device contacts against the server's users and lets the current
 * user invite any of the matches to an excursion order. onCreate asks for contacts permission when
 * it is not held. onResume, and the permission result when access is granted, read every phone
 * number, normalise it and send the whole set with the access token for syncing. The returned
 * users fill a list, and the invite button makes sure an order exists, creating one when none was
 * passed, before posting the IDs of all checked rows. After a successful send, a dialog reports
 * it, and closing that dialog returns the order ID to the caller.
 */
package com.lorrirex.client.activities.invites;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.adapters.ContactsAdapter;
import com.lorrirex.client.dto.OrderID;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.User;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.CommunicationUtils;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteActivity extends BaseActivity {

    /**
     * Main-looper handler, static and shared by all instances; the send callback uses it to show
     * the success dialog.
     */
    private static final Handler toastHandler = new Handler(Looper.getMainLooper());

    /**
     * Users matched by the last sync, indexed by list row in sendInvites; null until a sync
     * returns a body, which is what lets onResume skip syncing again.
     */
    private List<User> users;
    private Context context;
    /**
     * 0 means no order yet; once prepareForInvite fills it, onResume stops overwriting it from the
     * extras.
     */
    private int orderID;
    private String accessToken;
    private int excursionID;
    private ListView contactsList;
    private Button inviteButton;
    private TextView noFriendsHint;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_invite_contact);
        initUI();
        context = this;
        // Request code 1 is passed here, but onRequestPermissionsResult does not check it.
        int access = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (access != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; its outcome arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    @Override
    protected void onResume() {
        // The token and extras are read again on every resume; an order created here is kept.
        // Contacts are synced while permission is held and no synced list is shown yet.
        super.onResume();
        accessToken = SP.getAccessToken(context);
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            if (orderID == 0) orderID = arguments.getInt("orderID");
            excursionID = arguments.getInt("excursionID");
        }
        if (users == null && PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            getAllContacts();
        }
        // The listener is set again on each resume; the button is only made visible and enabled
        // once a sync returns users.
        inviteButton.setOnClickListener(view ->  prepareForInvite());
    }

    private void getAllContacts() {
        JsonArray phones = new JsonArray();
        ContentResolver contentResolver = getContentResolver();
        // This query only checks that at least one contact exists; the numbers come from a
        // separate query over every phone row, so a contact with several numbers adds several
        // entries.
        Cursor contacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (contacts != null) {
            if (contacts.moveToFirst()) {
                Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext()) {
                        // Each number passes through formatPhone before it is collected, and
                        // duplicates are kept.
                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String filterPhone = CommunicationUtils.formatPhone(phoneNumber);
                        phones.add(filterPhone);
                    }
                    phoneCursor.close();
                }
            }
            contacts.close();
        }
        // With no numbers found nothing is sent, so neither the list nor the no-friends hint
        // appears.
        if (phones.size() > 0) {
            JsonObject params = new JsonObject();
            params.add("phones", phones);
            // The request body is one JSON object holding the numbers array under phones and the
            // token under accessToken.
            params.addProperty("accessToken", accessToken);
            checkUsers(params);
        }
    }

    private void checkUsers(JsonObject params) {
        // Non-cancelable progress dialog; both callbacks cancel it before doing anything else.
        ProgressDialog progress = ProgressDialog.show(context, null,
                getString(R.string.sync), true);
        progress.setCancelable(false);
        ApiClient.getApiService().syncFriends(params).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                progress.cancel();
                if (response.isSuccessful()) {
                    users = response.body();
                    // The same list is handed to the adapter and kept in users, and sendInvites
                    // maps checked row positions straight to indexes in it.
                    if (users != null && !users.isEmpty()) {
                        ContactsAdapter adapter = new ContactsAdapter(context, users);
                        contactsList.setAdapter(adapter);
                        inviteButton.setEnabled(true);
                        inviteButton.setVisibility(View.VISIBLE);
                    } else {
                        // An empty or missing body shows the no-friends hint and leaves the invite
                        // button untouched.
                        noFriendsHint.setVisibility(View.VISIBLE);
                    }
                } else {
                    // After an HTTP error, users takes the body of an unsuccessful Retrofit
                    // response, which is null, so the next resume tries the sync again.
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                progress.cancel();
                Alert.showNetworkError(context);
            }
        });
    }

    // region Send invite
    private void prepareForInvite() {
        // Same order-then-invite sequence as in InterestUsersActivity: a valid token is required,
        // an order is created when orderID is 0, and sendInvites runs only after a positive ID
        // comes back.
        if (AuthUtil.isAuth(accessToken)) {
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
                                if (orderID > 0) {
                                    success = true;
                                    sendInvites();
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
                sendInvites();
            }
        } else {
            Alert.notAuthDialog(this);
        }
    }

    private void sendInvites() {
        // A SparseBooleanArray can hold positions that were checked and then unchecked with a
        // false value, so only true entries are kept. Example: with rows 0 and 2 checked, invites
        // holds the IDs of users 0 and 2.
        SparseBooleanArray checkedItems = contactsList.getCheckedItemPositions();
        List<Integer> invites = new ArrayList<>();
        for (int index = 0; index < checkedItems.size(); index++) {
            if (checkedItems.valueAt(index)) {
                int key = checkedItems.keyAt(index);
                int userInvitedID = users.get(key).getId();
                invites.add(userInvitedID);
            }
        }
        // When no row is checked, the request is still made with an empty list.
        ApiClient.getApiService().sendInvites(accessToken, orderID, invites).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (RestHelper.isSuccessful(response)) {
                    // Both the button and any dismissal call close, so the activity finishes with
                    // the order ID as its result.
                    toastHandler.post(() -> {
                        try {
                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(getString(R.string.invites_sended));
                            alertDialog.setMessage(getString(R.string.invites_sended_hint));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "\u041e\u043a", (dialog, which) -> close());
                            alertDialog.setOnDismissListener(dialog -> close());
                            alertDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                } else {
                    // On failure the checked rows and the screen stay as they are, so the send can
                    // be tried again.
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * Returns RESULT_OK with the current order ID, which may have been created on this screen.
     */
    private void close() {
        Intent intent = new Intent();
        intent.putExtra("orderID", orderID);
        setResult(RESULT_OK, intent);
        finish();
    }
    // endregion

    // region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission state directly instead of reading grantResults. When access is
        // granted, it syncs at once; otherwise a dialog asks for access, and its button finishes
        // the activity.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getAllContacts();
        } else {
            try {
                AlertDialog alertDialog =
                        new AlertDialog.Builder(context).create();
                alertDialog.setTitle("No permission");
                alertDialog.setMessage("Please, enable access to contacts");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "\u041e\u043a", (dialog, which) -> finish());
                alertDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    // endregion

    /**
     * Initialize UI components
     */
    @Override
    public void initUI() {
        // Only looks up views; runs before context is set.
        contactsList = findViewById(R.id.list_contacts);
        noFriendsHint = findViewById(R.id.no_friends_hint);
        inviteButton = findViewById(R.id.update_invite);
    }
}
