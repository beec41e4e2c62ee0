/*
 * Shows one excursion loaded by the id in the launching intent, and lets a signed-in user like it,
 * see the users interested in it, invite others, rate it and order it. Ordering runs order, then
 * prepare when no order exists yet, then startSearch, then goToSearchGuide, which replaces this
 * screen. The orderID field is shared by all of these: the intent extras, the results of the
 * interest and invite screens, and prepare can each set it, so an order made anywhere is reused
 * rather than prepared again. LocationUtil reports the position asynchronously into latitude and
 * longitude, and only startSearch reads them.
 */
package com.lorrirex.client.activities.excursion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.activities.invites.InterestUsersActivity;
import com.lorrirex.client.activities.invites.InviteActivity;
import com.lorrirex.client.activities.order.SearchGuideActivity;
import com.lorrirex.client.adapters.RatingAdapter;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.OrderID;
import com.lorrirex.client.dto.RatingBean;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.User;
import com.lorrirex.client.helpers.DateHelper;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.helpers.ShoppingHelper;
import com.lorrirex.client.interfaces.LocationCallBack;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.LocationUtil;
import com.lorrirex.client.utils.SP;
import com.lorrirex.client.utils.UlTagHandler;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One excursion: pictures, description, price, likes, interested users, ratings and invites, and
 * ordering it, which hands the order over to guide search.
 */
public class ExcursionActivity extends BaseActivity implements LocationCallBack {

    /**
     * Request codes that let onActivityResult tell which launched screen has returned; the values
     * only need to differ from each other.
     */
    private static final int REQUEST_INTEREST_USERS = 1;
    private static final int REQUEST_INVITE = 2;
    private static final int REQUEST_ADD_RATING = 3;

    /**
     * Kept so lambdas and Retrofit callbacks have a Context, since inside an anonymous Callback
     * `this` is the callback itself.
     */
    private Activity activity;
    private String accessToken;
    /**
     * Read from the "id" extra and passed to every request this screen makes.
     */
    private int excursionID;
    /**
     * 0 while no order exists; prepare, or a screen that prepared one, sets it.
     */
    private int orderID;
    /**
     * Null until loadExcursion succeeds; changeLike and order ignore taps while it is null, and
     * displayExcursion, imageListener and startSearch only run after it is set.
     */
    private Excursion excursion;
    /**
     * The position stays 0, 0 until LocationUtil reports one.
     */
    private double latitude;
    private double longitude;

    private CarouselView carouselView;
    private TextView nameLabel;
    private ImageButton favoriteButton;
    private TextView priceLabel;
    private TextView salePriceLabel;
    private TextView timeLabel;
    private TextView placeLabel;
    private TextView descriptionLabel;
    private Button shoppingButton;
    private LinearLayout interestUsersLayout;
    private LinearLayout interestUsersAvatars;
    private TextView interestUsersLabel;
    private Button inviteButton;
    private Button addRatingButton;
    private RecyclerView ratingsList;
    private Button orderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excursion);
        // Views are looked up first, because the listeners set below need them to be non-null.
        initUI();
        activity = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when a key is absent, which for orderID means no order
            // exists yet.
            excursionID = extras.getInt("id");
            // Only My excursions passes an order that was already prepared.
            orderID = extras.getInt("orderID");
        }

        favoriteButton.setOnClickListener(view -> changeLike());
        // The selection screen is given the current choice so it can show it as selected; onResume
        // refreshes the label when the user returns.
        shoppingButton.setOnClickListener(view -> startActivity(
                new Intent(activity, SelectShoppingActivity.class)
                        .putExtra("selectedShopping", ShoppingHelper.getShopping(activity))));
        interestUsersLayout.setOnClickListener(view -> openInterestUsers());
        inviteButton.setOnClickListener(view -> openInvite());
        addRatingButton.setOnClickListener(view -> startActivityForResult(
                new Intent(activity, AddRatingActivity.class).putExtra("id", excursionID),
                REQUEST_ADD_RATING));
        orderButton.setOnClickListener(view -> order());

        // The token is read before the loads because the like, invite and interest requests need
        // it; ratings and the excursion itself load without it.
        accessToken = SP.getAccessToken(activity);
        loadExcursion();
        loadRatings();
        if (AuthUtil.isAuth(accessToken)) {
            // The interested users are requested with the token, so signed-out users see this
            // section unfilled.
            loadInterestUsers();
        }
        // The position is only needed when ordering; without it 0, 0 is sent.
        new LocationUtil().startLocationTrack(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token is read again, so a sign-in made from the not-authorised dialog counts.
        accessToken = SP.getAccessToken(activity);
        // SelectShoppingActivity saves its choice through ShoppingHelper and returns no result.
        shoppingButton.setText(ShoppingHelper.getShoppingType(activity, ShoppingHelper.getShopping(activity)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the interest and invite screens only update orderID; the rating screen's
        // result only triggers a reload.
        if (requestCode == REQUEST_INTEREST_USERS || requestCode == REQUEST_INVITE) {
            // Both screens return the order they invited to, which may have been prepared there.
            if (data != null) {
                int resultOrderID = data.getIntExtra("orderID", 0);
                // A 0 keeps the current orderID, so leaving those screens without inviting does
                // not drop an order that was prepared here or passed in.
                if (resultOrderID != 0) {
                    orderID = resultOrderID;
                }
            }
        } else if (requestCode == REQUEST_ADD_RATING) {
            // AddRatingActivity closes with no result, so the list is reloaded whatever it sent.
            loadRatings();
        }
    }

    private void loadExcursion() {
        beginLoading();
        // Every branch calls stopLoading, so the spinner started by beginLoading is hidden whether
        // the call succeeds, is refused, or fails.
        ApiClient.getApiService().loadExcursion(excursionID, LangUtil.getLanguage()).enqueue(new Callback<Excursion>() {
            @Override
            public void onResponse(Call<Excursion> call, Response<Excursion> response) {
                stopLoading();
                // A successful HTTP code with an empty body is treated as an error, so excursion
                // stays null.
                if (response.isSuccessful() && response.body() != null) {
                    excursion = response.body();
                    displayExcursion();
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<Excursion> call, Throwable t) {
                stopLoading();
                Alert.showNetworkError(activity);
            }
        });
    }

    private void displayExcursion() {
        nameLabel.setText(excursion.getName());
        // Every page shows the excursion's picture, as on the order screens.
        if (excursion.getExcursionImagesId() != null) {
            carouselView.setImageListener(imageListener);
            // The page count is the number of image ids, so three ids give three carousel pages.
            carouselView.setPageCount(excursion.getExcursionImagesId().size());
        }
        if (excursion.getDescription() != null) {
            // Html.fromHtml turns the HTML description into styled text and hands any tag it does
            // not know itself to the given tag handler.
            descriptionLabel.setText(Html.fromHtml(excursion.getDescription(), null, new UlTagHandler()));
        }
        // A price of 0 shows the free text; a price of 1500 shows "1500 " followed by the currency
        // label.
        if (excursion.getPrice() == 0) {
            priceLabel.setText(getString(R.string.free));
        } else {
            priceLabel.setText(excursion.getPrice() + " " + getString(R.string.currency_label));
        }
        // On sale, salePrice is the old price, shown struck out; otherwise it is 0 and hidden.
        if (excursion.getSalePrice() > 0) {
            salePriceLabel.setText(excursion.getSalePrice() + " " + getString(R.string.currency_label));
            // OR-ing in the flag keeps the label's other paint flags and only adds the
            // strike-through.
            salePriceLabel.setPaintFlags(salePriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            salePriceLabel.setVisibility(View.VISIBLE);
        } else {
            salePriceLabel.setVisibility(View.GONE);
        }
        // For example, 90 minutes shows "90 " followed by the minutes string.
        timeLabel.setText(excursion.getMinutes() + " " + getString(R.string.minutes));
        placeLabel.setText(excursion.getLocation());
        displayLike();
    }

    /**
     * The field is initialised when the activity is built, but the lambda reads activity and
     * excursion only when the carousel asks for a page, which happens after displayExcursion has
     * set them; the position is not used.
     */
    private ImageListener imageListener = (position, imageView) ->
            GlideApp.with(activity).load(excursion.getImageUrl()).into(imageView);

    private void displayLike() {
        favoriteButton.setImageResource(excursion.isFavorite()
                ? R.drawable.ic_favorite_activated : R.drawable.ic_favorite_disabled);
    }

    // region Likes
    private void changeLike() {
        // Liking needs the token, so a signed-out user gets the sign-in dialog instead.
        if (!AuthUtil.isAuth(accessToken)) {
            Alert.notAuthDialog(activity);
            return;
        }
        // Before the excursion loads, its like state is unknown, so the tap does nothing.
        if (excursion == null) {
            return;
        }
        // The state is captured before the call, so the callback flips from this value. For
        // example, false sends setLike, and on success the excursion becomes true.
        final boolean favorite = excursion.isFavorite();
        Call<Result> call = favorite
                ? ApiClient.getApiService().removeLike(excursionID, accessToken)
                : ApiClient.getApiService().setLike(excursionID, accessToken);
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // On refusal or network failure the stored state and the icon stay as they were.
                if (RestHelper.isSuccessful(response)) {
                    excursion.setFavorite(!favorite);
                    displayLike();
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }
    // endregion

    // region Interested users and invites
    private void loadInterestUsers() {
        ApiClient.getApiService().getThreeInterestUsers(excursionID, accessToken).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    displayInterestUsers(response.body());
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }

    private void displayInterestUsers(List<User> users) {
        // The old avatars are removed first, so showing the list again does not stack a second
        // set.
        interestUsersAvatars.removeAllViews();
        StringBuilder names = new StringBuilder();
        // 40dp avatars.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (User user : users) {
            // A separator goes before every name except the first, giving "A, B, C".
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(user.getName());
            ImageView avatar = new ImageView(activity);
            interestUsersAvatars.addView(avatar, new LinearLayout.LayoutParams(size, size));
            // Each avatar shows the launcher icon while loading and if loading fails, and is
            // cropped to a circle.
            GlideApp.with(activity).load(user.getAvatarUrl())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatar);
        }
        // An empty list shows the no-users text; otherwise the joined names are formatted into the
        // interest-users string.
        interestUsersLabel.setText(users.isEmpty()
                ? getString(R.string.excursion_screen_no_interest_users)
                : getString(R.string.excursion_screen_interest_users, names.toString()));
    }

    private void openInterestUsers() {
        if (!AuthUtil.isAuth(accessToken)) {
            Alert.notAuthDialog(activity);
            return;
        }
        Intent intent = new Intent(activity, InterestUsersActivity.class);
        intent.putExtra("excursionID", excursionID);
        // Before the excursion has loaded, an empty name is sent.
        intent.putExtra("excursionName", excursion != null ? excursion.getName() : "");
        // This may be 0; the screen returns the order it invited to, and onActivityResult keeps
        // it.
        intent.putExtra("orderID", orderID);
        startActivityForResult(intent, REQUEST_INTEREST_USERS);
    }

    private void openInvite() {
        if (!AuthUtil.isAuth(accessToken)) {
            Alert.notAuthDialog(activity);
            return;
        }
        Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra("orderID", orderID);
        intent.putExtra("excursionID", excursionID);
        startActivityForResult(intent, REQUEST_INVITE);
    }
    // endregion

    // region Ratings
    private void loadRatings() {
        // Ratings are fetched without a token, so signed-out users see them too.
        ApiClient.getApiService().getRatings(excursionID).enqueue(new Callback<ArrayList<RatingBean>>() {
            @Override
            public void onResponse(Call<ArrayList<RatingBean>> call, Response<ArrayList<RatingBean>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Each load replaces the whole adapter, so a new rating appears after a reload
                    // without touching the old list.
                    ratingsList.setAdapter(new RatingAdapter(response.body()));
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<RatingBean>> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }
    // endregion

    // region Order
    private void order() {
        if (!AuthUtil.isAuth(accessToken)) {
            Alert.notAuthDialog(activity);
            return;
        }
        if (excursion == null) {
            return;
        }
        // The button stays disabled while prepare and startSearch run, so a second tap cannot
        // start a second order; every failure path and the startSearch answer enable it again.
        orderButton.setEnabled(false);
        // 0 means no order exists yet, so one is prepared first; otherwise the existing order is
        // put up for guides directly.
        if (orderID == 0) {
            prepare();
        } else {
            startSearch();
        }
    }

    /**
     * Creates the order as the invite screens do, unpublished; startSearch then puts it up for
     * guides.
     */
    private void prepare() {
        ApiClient.getApiService().prepare(accessToken, excursionID, false).enqueue(new Callback<OrderID>() {
            @Override
            public void onResponse(Call<OrderID> call, Response<OrderID> response) {
                // The body is read only on success, and an id of 0 or less counts as a failure,
                // like a missing body.
                OrderID result = response.isSuccessful() ? response.body() : null;
                if (result != null && result.getOrderID() > 0) {
                    // Saved before startSearch, so if the search request fails, the next tap skips
                    // prepare and reuses this order.
                    orderID = result.getOrderID();
                    startSearch();
                } else {
                    orderButton.setEnabled(true);
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<OrderID> call, Throwable t) {
                orderButton.setEnabled(true);
                Alert.showNetworkError(activity);
            }
        });
    }

    /**
     * The excursion starts now and lasts its minutes (epoch milliseconds, as every date the app
     * sends). The clothing style chosen through ShoppingHelper goes as the category, and its
     * comment as the suggestion to the guide.
     */
    private void startSearch() {
        long startDate = System.currentTimeMillis();
        // The end is the start plus the excursion's length; with a minute of 60 000 ms, 90 minutes
        // puts the end 5 400 000 ms after the start.
        long endDate = startDate + excursion.getMinutes() * DateHelper.MINUTES_IN_MILLI;
        int category = ShoppingHelper.getShopping(activity);
        String suggestion = ShoppingHelper.getShoppingComment(activity);
        // The latitude and longitude sent are whatever LocationUtil last reported, or 0, 0 if it
        // has not reported.
        ApiClient.getApiService().startSearch(accessToken, orderID, startDate, endDate, category, 0,
                suggestion, latitude, longitude).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // The button is enabled again before the result is checked, so both a refusal and
                // success leave it usable.
                orderButton.setEnabled(true);
                if (RestHelper.isSuccessful(response)) {
                    goToSearchGuide();
                } else {
                    Alert.showError(activity);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                orderButton.setEnabled(true);
                Alert.showNetworkError(activity);
            }
        });
    }

    /**
     * This screen closes, so Back from guide search does not offer to order the same order again.
     */
    private void goToSearchGuide() {
        // Guide search gets the excursion id and the order now being searched for.
        startActivity(new Intent(activity, SearchGuideActivity.class)
                .putExtra("id", excursionID)
                .putExtra("orderID", orderID));
        finish();
    }
    // endregion

    // region Location
    @Override
    public void handleLatLong(double lat, double lon) {
        // Each report overwrites the last, so startSearch sends the position known at the moment
        // of ordering.
        latitude = lat;
        longitude = lon;
    }

    @Override
    public void noPermission() {
        // The order is sent with 0, 0.
    }

    @Override
    public void error() {
        // The order is sent with 0, 0.
    }
    // endregion

    @Override
    public void initUI() {
        // loading is inherited from BaseActivity; beginLoading and stopLoading show and hide it.
        loading = findViewById(R.id.loading);
        carouselView = findViewById(R.id.excursion_images_carousel);
        nameLabel = findViewById(R.id.excursion_name_label);
        favoriteButton = findViewById(R.id.favorite_button);
        priceLabel = findViewById(R.id.excursion_price_label);
        salePriceLabel = findViewById(R.id.excursion_sale_price_label);
        timeLabel = findViewById(R.id.excursion_time_label);
        placeLabel = findViewById(R.id.excursion_place_label);
        descriptionLabel = findViewById(R.id.excursion_description_label);
        shoppingButton = findViewById(R.id.shopping_button);
        interestUsersLayout = findViewById(R.id.interest_users_layout);
        interestUsersAvatars = findViewById(R.id.interest_users_avatars);
        interestUsersLabel = findViewById(R.id.interest_users_label);
        inviteButton = findViewById(R.id.invite_button);
        addRatingButton = findViewById(R.id.add_rating_button);
        ratingsList = findViewById(R.id.ratings_list);
        // A RecyclerView shows no rows without a layout manager, so one is set before any ratings
        // adapter arrives.
        ratingsList.setLayoutManager(new LinearLayoutManager(this));
        orderButton = findViewById(R.id.order_button);
    }
}
