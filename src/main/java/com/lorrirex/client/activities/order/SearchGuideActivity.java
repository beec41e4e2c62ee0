/*
 * Follows one order while a guide is found for it by checking its status every CHECK_PERIOD
 * milliseconds, but only while the screen is shown. onResume starts the checks and onPause stops
 * them; the polling flag and the single checkRunnable on the main-thread handler make sure only
 * one check is ever queued. Each answer from CheckStatusHelper reaches onStatusReceived, which
 * redraws when the status changes, reads the offered times while searching, reloads the order and
 * its guide once accepted, and opens the current order when it has started. Tapping an offer
 * accepts it and checks again at once, and the refuse button hands the known order and guide
 * details to RefuseExcursionActivity.
 */
package com.lorrirex.client.activities.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.activities.invites.InvitedActivity;
import com.lorrirex.client.constants.ExcursionConstants;
import com.lorrirex.client.dto.Guide;
import com.lorrirex.client.dto.OfferTimeBean;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.dto.OrderStatus;
import com.lorrirex.client.dto.ResultStatusBean;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.helpers.StatusHelper;
import com.lorrirex.client.interfaces.CheckStatusCallBack;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.rest.CheckStatusHelper;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.DateTimeUtils;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.SP;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Follows an ordered excursion while a guide is searched for: the times guides offer, the one the
 * user accepts, the accepted guide, and the order's start, which opens the current order.
 */
public class SearchGuideActivity extends BaseActivity implements CheckStatusCallBack {

    /**
     * The status is checked this often while the screen is shown.
     */
    private static final long CHECK_PERIOD = 5000;
    /**
     * Passed to CheckStatusHelper and handed back in onStatusReceived; this screen makes only one
     * kind of check, so it is not compared there.
     */
    private static final int REQUEST_CHECK = 1;

    /**
     * Bound to the main looper, so checkRunnable runs on the UI thread, where it touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept, so removeCallbacks can find and cancel the one that was
     * posted.
     */
    private final Runnable checkRunnable = this::checkStatus;
    /**
     * True between onResume and onPause; answers that arrive outside it are dropped.
     */
    private boolean polling;

    private Activity activity;
    private String accessToken;
    private int orderID;
    private Order order;
    private Guide guide;
    /**
     * -2 until the first answer, so the first status is always shown.
     */
    private int currentStatus = -2;
    /**
     * Holds the offers in the same order as the adapter rows, so a tapped position picks the
     * matching offer.
     */
    private final List<OfferTimeBean> offers = new ArrayList<>();
    /**
     * Holds only the display strings built in displayOffers.
     */
    private ArrayAdapter<String> offersAdapter;

    private TextView nameLabel;
    private TextView statusLabel;
    private TextView hintLabel;
    private ListView offersList;
    private LinearLayout guideLayout;
    private ImageView guideAvatar;
    private TextView guideName;
    private TextView guidePhone;
    private TextView startTimeLabel;
    private Button invitedButton;
    private Button refuseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_guide);
        setTitle(getString(R.string.guide_search));
        initUI();
        activity = this;
        // The token is read once here and used by every request that needs it on this screen.
        accessToken = SP.getAccessToken(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // As in CurrentOrderActivity: the int extra "orderID" is preferred; -1 marks it
            // absent, and then the order id sent as a string under "id" (an accepted order's
            // push) is parsed.
            orderID = extras.getInt("orderID", -1);
            if (orderID == -1)
                orderID = Integer.valueOf(extras.getString(getString(R.string.id)));
        }

        // The adapter starts empty and is filled by displayOffers.
        offersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        offersList.setAdapter(offersAdapter);
        // The row position indexes offers, which is filled in the same order as the adapter's
        // rows.
        offersList.setOnItemClickListener((parent, view, position, id) -> acceptOffer(offers.get(position)));
        invitedButton.setOnClickListener(view -> startActivity(
                new Intent(activity, InvitedActivity.class).putExtra("orderID", orderID)));
        refuseButton.setOnClickListener(view -> refuse());

        // The order is loaded before the first status answer, so the name shows while searching.
        loadOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before checking, so the answer to the check below is not dropped.
        polling = true;
        // A check runs at once on every return to the screen, rather than after a full period.
        checkStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No checks while the screen is not shown; onResume starts them again.
        polling = false;
        // Cancels the queued check; an answer already on its way is dropped in onStatusReceived
        // because polling is now false.
        handler.removeCallbacks(checkRunnable);
    }

    private void checkStatus() {
        // Clears any queued check, so a check started early, from onResume or acceptOffer, does
        // not leave a second chain of checks running.
        handler.removeCallbacks(checkRunnable);
        new CheckStatusHelper().checkStatus(activity, orderID, REQUEST_CHECK, this);
    }

    @Override
    public void onStatusReceived(boolean success, int status, int requestCode) {
        // Answers after onPause, or after goToCurrentOrder has called finish, change nothing and
        // schedule nothing.
        if (!polling || isFinishing()) {
            return;
        }
        if (!success) {
            // Shown as the unknown-status text; the checks go on.
            statusLabel.setText(StatusHelper.getStatus(activity, ExcursionConstants.ERROR));
            scheduleCheck();
            return;
        }
        // STARTED is checked before the status is compared with the last one, so the screen moves
        // on even if the very first answer is STARTED.
        if (status == ExcursionConstants.STARTED) {
            goToCurrentOrder();
            return;
        }
        // The screen is redrawn only when the status changes; a second ACCEPTED answer only
        // schedules the next check.
        if (status != currentStatus) {
            currentStatus = status;
            showStatus(status);
            // The order is read again once a guide has accepted, for the guide and start time.
            if (status == ExcursionConstants.ACCEPTED) {
                loadOrder();
            }
        }
        // Offers are read on every searching answer, not only on a change, because guides can add
        // offers while the status stays the same.
        if (status == ExcursionConstants.START_SEARCH) {
            loadOffers();
        }
        // Nothing more happens to an order no guide took or that was declined.
        if (status != ExcursionConstants.DECLINED
                && status != ExcursionConstants.DECLINED_BY_TOURIST
                && status != ExcursionConstants.DECLINED_BY_GUIDE) {
            // Any other status, ACCEPTED or one this screen does not name included, keeps the
            // checks going.
            scheduleCheck();
        }
    }

    private void scheduleCheck() {
        // Removing before posting keeps at most one check queued.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, CHECK_PERIOD);
    }

    private void showStatus(int status) {
        statusLabel.setText(StatusHelper.getStatus(activity, status));
        boolean searching = status == ExcursionConstants.START_SEARCH;
        boolean accepted = status == ExcursionConstants.ACCEPTED;
        // While searching, the spinner, offers and refuse button show; once accepted, the guide
        // block and refuse button show; for any other status all four are hidden.
        loading.setVisibility(searching ? View.VISIBLE : View.GONE);
        offersList.setVisibility(searching ? View.VISIBLE : View.GONE);
        guideLayout.setVisibility(accepted ? View.VISIBLE : View.GONE);
        refuseButton.setVisibility(searching || accepted ? View.VISIBLE : View.GONE);
        switch (status) {
            case ExcursionConstants.START_SEARCH:
                hintLabel.setText(R.string.search_guide_searching_hint);
                break;
            case ExcursionConstants.ACCEPTED:
                hintLabel.setText(R.string.search_guide_accepted_hint);
                break;
            case ExcursionConstants.DECLINED:
                hintLabel.setText(R.string.search_guide_not_found_hint);
                break;
            case ExcursionConstants.DECLINED_BY_TOURIST:
                hintLabel.setText(R.string.search_guide_declined_by_you_hint);
                break;
            case ExcursionConstants.DECLINED_BY_GUIDE:
                hintLabel.setText(R.string.search_guide_declined_by_guide_hint);
                break;
            default:
                // A status without its own hint clears the text left from a previous status.
                hintLabel.setText("");
                break;
        }
    }

    // region Offers
    /**
     * CheckStatusHelper reports the status alone, so the offered times are read from the full
     * status answer.
     */
    private void loadOffers() {
        ApiClient.getApiService().checkStatus(orderID).enqueue(new Callback<OrderStatus>() {
            @Override
            public void onResponse(Call<OrderStatus> call, Response<OrderStatus> response) {
                // Error responses have no body, so this is null unless the request succeeded.
                OrderStatus orderStatus = response.body();
                if (response.isSuccessful() && orderStatus != null) {
                    displayOffers(orderStatus.getOffersTime());
                }
            }

            @Override
            public void onFailure(Call<OrderStatus> call, Throwable t) {
                // The status check that follows reports network errors.
            }
        });
    }

    private void displayOffers(List<OfferTimeBean> offersTime) {
        // The list is replaced on every answer; a null list of times leaves it empty.
        offers.clear();
        if (offersTime != null) {
            offers.addAll(offersTime);
        }
        List<String> rows = new ArrayList<>();
        for (OfferTimeBean offer : offers) {
            // Each row is the offer string filled with the guide's name and the offered time in
            // date-and-time form.
            rows.add(getString(R.string.search_guide_offer,
                    offer.getGuideName(), DateTimeUtils.millisecondsToDateTimeV4(offer.getTime())));
        }
        offersAdapter.clear();
        offersAdapter.addAll(rows);
        // The status may have changed while this request ran, so the hint is only touched while
        // still searching: no offers keep the searching hint, and one or more ask the user to
        // choose.
        if (currentStatus == ExcursionConstants.START_SEARCH) {
            hintLabel.setText(offers.isEmpty() ? R.string.search_guide_searching_hint : R.string.search_guide_choose_offer_hint);
        }
    }

    private void acceptOffer(OfferTimeBean offer) {
        ApiClient.getApiService().acceptOffer(accessToken, orderID, offer.getId()).enqueue(new Callback<ResultStatusBean>() {
            @Override
            public void onResponse(Call<ResultStatusBean> call, Response<ResultStatusBean> response) {
                // Both a successful response and a status of 0 are required; anything else shows
                // an error and the offer list stays as it was.
                ResultStatusBean result = RestHelper.isSuccessfulWithStatus(response);
                if (result.isSuccessful() && result.getStatus() == 0) {
                    // The order is now accepted; the check shows it without waiting.
                    checkStatus();
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<ResultStatusBean> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }
    // endregion

    // region Order and guide
    private void loadOrder() {
        ApiClient.getApiService().loadOrder(accessToken, orderID, LangUtil.getLanguage()).enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (response.isSuccessful() && response.body() != null) {
                    order = response.body();
                    // An order with an empty name shows the placeholder name text.
                    nameLabel.setText(TextUtils.isEmpty(order.getName())
                            ? getString(R.string.name_nullable_excursion) : order.getName());
                    // A guide id above 0 means a guide is assigned, so the start time and guide
                    // are shown; otherwise those views keep their earlier contents.
                    if (order.getGuideID() > 0) {
                        startTimeLabel.setText(getString(R.string.search_guide_start_time,
                                DateTimeUtils.millisecondsToDateTimeV4(order.getStartDate())));
                        loadGuide(order.getGuideID());
                    }
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }

    private void loadGuide(int guideID) {
        ApiClient.getApiService().loadGuide(accessToken, guideID).enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (response.isSuccessful() && response.body() != null) {
                    guide = response.body();
                    guideName.setText(guide.getName());
                    // The guide's login is shown in the phone label.
                    guidePhone.setText(guide.getLogin());
                    // The avatar shows the launcher icon while loading and if loading fails, and
                    // is cropped to a circle.
                    GlideApp.with(activity).load(guide.getAvatarUrl())
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .apply(new RequestOptions().circleCrop())
                            .into(guideAvatar);
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }
    // endregion

    private void refuse() {
        Intent intent = new Intent(activity, RefuseExcursionActivity.class);
        intent.putExtra("orderID", orderID);
        // Details not yet loaded go as empty strings or 0, so the refuse screen can be opened at
        // any time.
        intent.putExtra("name", order != null ? order.getName() : "");
        intent.putExtra("guideName", guide != null ? guide.getName() : "");
        intent.putExtra("guidePhone", guide != null ? guide.getLogin() : "");
        // RefuseExcursionActivity reads longs.
        intent.putExtra("excursionStartTime", order != null ? order.getStartDate() : 0L);
        intent.putExtra("excursionEndTime", order != null ? order.getEndDate() : 0L);
        startActivity(intent);
    }

    private void goToCurrentOrder() {
        // This screen closes, so Back from the current order does not return to the search.
        startActivity(new Intent(activity, CurrentOrderActivity.class).putExtra("orderID", orderID));
        finish();
    }

    @Override
    public void initUI() {
        // loading is inherited from BaseActivity; showStatus shows or hides it directly according
        // to the status.
        loading = findViewById(R.id.loading);
        nameLabel = findViewById(R.id.order_name_label);
        statusLabel = findViewById(R.id.search_status_label);
        hintLabel = findViewById(R.id.search_hint_label);
        offersList = findViewById(R.id.offers_list);
        guideLayout = findViewById(R.id.guide_layout);
        guideAvatar = findViewById(R.id.guide_avatar);
        guideName = findViewById(R.id.guide_name_label);
        guidePhone = findViewById(R.id.guide_phone_label);
        startTimeLabel = findViewById(R.id.start_time_label);
        invitedButton = findViewById(R.id.invited_button);
        refuseButton = findViewById(R.id.refuse_button);
    }
}
