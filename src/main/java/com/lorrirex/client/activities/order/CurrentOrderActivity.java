/*
 * Shows a running order. onCreate reads the order id, then loadOrder fetches the order, starts a
 * one-second Timer and requests both the excursion (carousel and HTML description) and the guide
 * (profile, avatar, contact buttons, plus a second request for language names). Each timer tick
 * runs off the UI thread. It computes elapsed time from the order's start date, posts the label
 * text through runOnUiThread, posts a one-time "time ended" dialog once the end date has passed,
 * and asks CheckStatusHelper for the order status. startCheck rebuilds the timer and its task,
 * onPause and onDestroy cancel them, and onResume restarts them only once the order has arrived.
 */
package com.lorrirex.client.activities.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.constants.ExcursionConstants;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.Guide;
import com.lorrirex.client.dto.LanguageExt;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.interfaces.CheckStatusCallBack;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.rest.CheckStatusHelper;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.CommunicationUtils;
import com.lorrirex.client.utils.DateTimeUtils;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.SP;
import com.lorrirex.client.utils.UlTagHandler;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives status results through onStatusReceived, which CheckStatusHelper calls back with the
 * request code 3 passed in checkStatus.
 */
public class CurrentOrderActivity extends BaseActivity implements CheckStatusCallBack {
    private TextView priceLabel;
    private TextView timeLabel;
    private Button timeLeftButton;
    private TextView description;
    private TextView descriptionLabel;
    private CarouselView carouselView;
    private String accessToken;
    private Activity activity;
    private Order order;
    private Guide guide;
    private Excursion excursion;
    private TextView guideName;
    private TextView guideGender;
    private TextView guideLanguages;
    private TextView guidePhone;
    private ImageView guideAvatar;
    /**
     * Read from the int extra orderID, or parsed from the string extra id when that is absent;
     * stays 0 when the intent has no extras at all.
     */
    private int orderID;
    /**
     * timer and checkTimer are replaced together by startCheck; a cancelled Timer or TimerTask
     * cannot be scheduled again, so both are recreated rather than reused.
     */
    private Timer timer;
    private TimerTask checkTimer;
    /**
     * endTime and startTime come from the order and are compared with System.currentTimeMillis, so
     * they are read as epoch milliseconds; they must be set before startCheck because the task
     * reads them on each tick.
     */
    private long endTime;
    private long startTime;
    private long timeSpend;
    /**
     * Set after the first time-ended dialog so later ticks, which keep seeing a remaining time at
     * or below zero, do not open it again.
     */
    private boolean isAlertSender;

    private ImageView certified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excursion_info);
        initUI();
        // Kept so the asynchronous callbacks, Alert and Glide can reach the activity from inside
        // anonymous classes, where this means the callback.
        activity = this;
        accessToken = SP.getAccessToken(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // -1 marks the int extra as missing; the string fallback must then hold a decimal
            // integer, since Integer.valueOf throws NumberFormatException on anything else, null
            // included.
            orderID = extras.getInt("orderID", -1);
            if(orderID == -1)
                orderID = Integer.valueOf(extras.getString("id"));
        }
        // Everything else on the screen hangs off this request: the timer, the excursion load and
        // the guide load start only from its success callback.
        loadOrder();
    }


    private void loadExcursion(int excursionID) {
        Call<Excursion> call = ApiClient.getApiService().loadExcursion(excursionID, LangUtil.getLanguage());
        call.enqueue(new Callback<Excursion>() {
            @Override
            public void onResponse(Call<Excursion> call, Response<Excursion> response) {
                // A non-2xx response falls through without an alert; only a null body or a
                // transport failure is reported.
                if (response.isSuccessful()) {
                    excursion = response.body();
                    if (excursion != null) {
                        loadSlider();
                        loadBottom();
                    } else {
                        Alert.showError(activity);
                    }
                }
            }

            @Override
            public void onFailure(Call<Excursion> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }

    private void loadGuide(int guideID) {
        Call<Guide> call = ApiClient.getApiService().loadGuide(accessToken, guideID);
        call.enqueue(new Callback<Guide>() {
            @Override
            public void onResponse(Call<Guide> call, Response<Guide> response) {
                if (response.isSuccessful()) {
                    guide = response.body();
                    if (guide != null) {
                        certified.setVisibility(guide.isCertified() ? View.VISIBLE : View.INVISIBLE);
                        guideName.setText(guide.getName());
                        guideGender.setText(guide.isMan() ? getText(R.string.man) : getText(R.string.woman));
                        guidePhone.setText(guide.getLogin());
                        // The language list is fetched only after the guide, because
                        // LangUtil.getLanguages maps the guide's own languages against this list;
                        // an empty or missing list is shown as an error.
                        Call<List<LanguageExt>> callLang = ApiClient.getLanguages();
                        callLang.enqueue(new Callback<List<LanguageExt>>() {
                            @Override
                            public void onResponse(Call<List<LanguageExt>> call, Response<List<LanguageExt>> response) {
                                if (response.isSuccessful()) {
                                    List<LanguageExt> extData = response.body();
                                    if (extData != null && !extData.isEmpty()) {
                                        String languages = getString(R.string.languages) + ": ";
                                        languages += LangUtil.getLanguages(activity, guide.getLanguages(), extData);
                                        guideLanguages.setText(languages);
                                    } else {
                                        Alert.showError(activity);
                                    }
                                } else {
                                    Alert.showError(activity);
                                }
                            }

                            @Override
                            public void onFailure(Call<List<LanguageExt>> call, Throwable t) {
                                Alert.showNetworkError(activity);
                            }
                        });
                        // The contact buttons get their listeners only here, after a non-null
                        // guide has arrived, so taps before then do nothing.
                        ImageButton callButton = findViewById(R.id.phone_call_button);
                        callButton.setOnClickListener(v -> callPhone());
                        ImageButton emailButton = findViewById(R.id.email_call_button);
                        emailButton.setOnClickListener(v -> {
                            // The lambda reads the guide field when tapped, so it uses whichever
                            // guide was loaded last.
                            callMessenger(guide.getWhatsapp(), guide.getTelegram());
                        });
                        // guideAvatar may be absent from the layout, hence the null check; Glide
                        // shows the launcher icon while loading and on error, and crops the
                        // picture to a circle.
                        if (guideAvatar != null)
                            GlideApp.with(activity).load(guide.getAvatarUrl())
                                    .placeholder(R.mipmap.ic_launcher)
                                    .error(R.mipmap.ic_launcher)
                                    .apply(new RequestOptions().circleCrop())
                                    .into(guideAvatar);
                    } else {
                        Alert.showError(activity);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });
    }

    private void loadOrder() {
        Call<Order> call = ApiClient.getApiService().loadOrder(accessToken, orderID, LangUtil.getLanguage());
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (response.isSuccessful()) {
                    order = response.body();
                    if (order != null) {
                        // Both dates are stored before startCheck, since the first tick runs
                        // immediately with zero delay.
                        endTime = order.getEndDate();
                        startTime = order.getStartDate();

                        startCheck();
                        loadExcursion(order.getExcursionID());
                        loadGuide(order.getGuideID());

                        priceLabel.setText(String.valueOf(order.getPrice()));
                        timeLabel.setText(String.valueOf(order.getMinutes()));


                    } else {
                        Alert.showError(activity);
                    }
                }
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                Alert.showNetworkError(activity);
            }
        });

    }


    private void startCheck() {
        // Cancelling the previous timer first means a resume after a pause, or a repeated call,
        // never leaves two timers ticking.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // A fresh TimerTask is built each time because Timer.schedule rejects a task that was
        // cancelled or already scheduled.
        checkTimer();
        if (checkTimer != null) {
            // Zero delay and a 1000 ms period: the first tick runs at once, then once per second.
            timer.schedule(checkTimer, 0, 1000);
        }

    }

    private void callPhone() {
        // The guide's login is used as the phone number, the same value guidePhone displays.
        if (guide != null && guide.getLogin() != null)
            CommunicationUtils.callPhone(activity, guide.getLogin());
    }

    private void callMessenger(String whatsapp, String telegram) {
        if (guide != null)
            CommunicationUtils.callMessenger(activity, whatsapp, telegram);
    }

    private void checkTimer() {
        checkTimer = new TimerTask() {
            @Override
            public void run() {

                // Example: with a start of 10:00:00 and now 10:05:30, timeSpend is 330000 ms; with
                // an end of 10:30:00, timeLeft is 1470000 ms and timeOver is not posted.
                timeSpend = System.currentTimeMillis() - startTime;
                long timeLeft = endTime - System.currentTimeMillis();
                // Once the end date has passed, this posts timeOver on every tick, and
                // isAlertSender limits the dialog to one.
                if (timeLeft <= 0) {
                    runOnUiThread(() -> timeOver());
                }
                // The text shows elapsed time since the start date.
                String mText = getString(R.string.excursion_time) + ": ";
                mText += DateTimeUtils.millisecondsToTime(timeSpend);
                if (timeLeftButton != null) {
                    final String finalText = mText;

                    // View changes must happen on the UI thread, while run executes on the Timer's
                    // background thread; the text is copied into a final local so the lambda can
                    // capture it.
                    runOnUiThread(() -> timeLeftButton.setText(finalText));
                }
                // A status request is sent on every tick, one per second while the timer runs.
                checkStatus();
            }
        };
    }

    private void timeOver() {
        if (!isAlertSender) {
            Alert.showDialog(activity, getString(R.string.time_ended), "");
            isAlertSender = true;
        }
    }

    private void checkStatus() {
        new CheckStatusHelper().checkStatus(activity, orderID, 3, CurrentOrderActivity.this);
    }


    private void loadSlider() {
        if (excursion != null) {
            carouselView.setImageListener(imageListener);
            // The page count equals the number of image ids; each page then asks imageListener to
            // fill its ImageView.
            carouselView.setPageCount(excursion.getExcursionImagesId().size());
            description.setText(excursion.getName());
        }

    }

    private void loadBottom() {
        // The description is parsed as HTML, with UlTagHandler receiving the tags Html.fromHtml
        // leaves to a custom handler.
        if (excursion != null && excursion.getDescription() != null)
            descriptionLabel.setText(Html.fromHtml(excursion.getDescription(), null, new UlTagHandler()));
    }

    /**
     * The position argument is not used, so every page loads the URL from excursion.getImageUrl();
     * excursion is non-null here because loadSlider installs this listener only after it has
     * loaded.
     */
    private ImageListener imageListener = (position, imageView) -> {
        GlideApp.with(activity).load(excursion.getImageUrl()).into(imageView);
    };

    @Override
    public void onStatusReceived(boolean success, int status, int requestCode) {
        if (success) {
            // Only STARTED and STARTED_ADDITIONAL_TIME are matched; other statuses and failed
            // checks lead to no action here.
            if (status == ExcursionConstants.STARTED || status == ExcursionConstants.STARTED_ADDITIONAL_TIME) {

                System.out.println("normal");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // checkTimer is null until the order has loaded, and timer is created in the same
        // startCheck call, so checking the task also covers the timer.
        if (checkTimer != null) {
            checkTimer.cancel();
            timer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling in onPause stops polling while the screen is not visible, and onResume
        // starts it again. Cancelling again in onDestroy is harmless.
        if (checkTimer != null) {
            checkTimer.cancel();
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first order response, order is null and loadOrder's callback starts the
        // timer; afterwards this restarts polling that onPause cancelled.
        if (order != null)
            startCheck();
    }

    @Override
    public void initUI() {
        timeLeftButton = findViewById(R.id.time_left_button);
        carouselView = findViewById(R.id.excursion_images_carousel);
        description = findViewById(R.id.description);
        priceLabel = findViewById(R.id.excursion_price_label);
        timeLabel = findViewById(R.id.excursion_time_label);
        descriptionLabel = findViewById(R.id.excursion_description_label);
        guideName = findViewById(R.id.guide_name_row);
        guideGender = findViewById(R.id.guide_gender);
        guideLanguages = findViewById(R.id.guide_languages);
        guidePhone = findViewById(R.id.guide_phone);
        guideAvatar = findViewById(R.id.guide_avatar);
        certified = findViewById(R.id.certified_image);
    }
}
