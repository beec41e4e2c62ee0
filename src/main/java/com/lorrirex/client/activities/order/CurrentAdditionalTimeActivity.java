/*
 * Runs the screen for an order in its additional-time phase. onCreate loads the excursion; on
 * success it fills the carousel and bottom labels and loads the order. The order's additional
 * start and end times drive a one-second Timer, and the order's guide ID triggers the guide load,
 * which then loads the language list. Each tick polls the order status, updates the elapsed
 * extra-time label and shows a one-time dialog once the end has passed; a status other than
 * STARTED_ADDITIONAL_TIME closes the screen. The end button asks for confirmation, sends the end
 * request and opens EndOrderActivity. onPause and onDestroy stop the timer, and onResume restarts
 * it once an order is loaded.
 */
package com.lorrirex.client.activities.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.request.RequestOptions;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.constants.ExcursionConstants;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.Guide;
import com.lorrirex.client.dto.LanguageExt;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.helpers.DateHelper;
import com.lorrirex.client.helpers.RestHelper;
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

public class CurrentAdditionalTimeActivity extends BaseActivity implements CheckStatusCallBack {

    /**
     * Static and bound to the main looper, so it is shared by every instance and its posts run on
     * the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Guide guide;

    private int excursionID;
    private Excursion excursion;
    private Button timeLeftButton;
    private Button excursionTimeButton;
    private Button endButton;
    /**
     * Epoch milliseconds taken from the loaded order. The timer thread reads them.
     */
    private long startTime;
    private long endTime;
    /**
     * Written on the Timer thread on each tick and read only in that same tick.
     */
    private long timeSpend;

    private int orderID;
    private Order order;

    private Context context;

    private CarouselView carouselView;
    private TextView description;
    /**
     * Every carousel page loads the same excursion image URL whatever its position. It relies on
     * context and excursion being set before the carousel asks for pages.
     */
    private ImageListener imageListener = (position, imageView) -> {
        GlideApp.with(context)
                .load(excursion.getImageUrl())
                .into(imageView);
    };
    private String accessToken;
    private Timer timer;
    private TimerTask checkTimer;
    /**
     * Never reset, so the time-over dialog appears at most once per activity instance.
     */
    private boolean isAlertSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_excursion);

        initUI();

        context = this;

        accessToken = SP.getAccessToken(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, so both IDs default to 0.
            excursionID = extras.getInt("id");
            orderID = extras.getInt("orderID");
        }

        endButton.setOnClickListener(v -> {
            prepareForEndOrder();
        });

        // The whole load chain starts here. The order, and with it the timer and the guide, is
        // requested only after the excursion arrives with a body. An unsuccessful HTTP status
        // shows no message.
        Call<Excursion> call = ApiClient.getApiService().loadExcursion(excursionID, LangUtil.getLanguage());
        call.enqueue(new Callback<Excursion>() {
            @Override
            public void onResponse(Call<Excursion> call, Response<Excursion> response) {
                if (response.isSuccessful()) {
                    excursion = response.body();
                    if (excursion != null) {
                        loadSlider();
                        loadOrder();
                        loadBottom();
                    } else {
                        Alert.showError(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<Excursion> call, Throwable t) {
                Alert.showNetworkError(context);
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
                        TextView guideNameRow = findViewById(R.id.guide_name_row);
                        TextView guideGenderRow = findViewById(R.id.guide_gender);
                        TextView guideLanguages = findViewById(R.id.guide_languages);
                        TextView guidePhone = findViewById(R.id.guide_phone);
                        ImageView avatarView = findViewById(R.id.guide_avatar);
                        ImageView certifiedImage = findViewById(R.id.certified_image);
                        // INVISIBLE rather than GONE keeps the badge's space in the layout.
                        certifiedImage.setVisibility(guide.isCertified() ? View.VISIBLE : View.INVISIBLE);

                        guideNameRow.setText(guide.getName());
                        guideGenderRow.setText(guide.isMan() ? str(R.string.man) : str(R.string.woman));
                        // The guide's login is shown as the phone number and is the number
                        // callPhone dials.
                        guidePhone.setText(guide.getLogin());

                        // The full language list is needed to turn the guide's languages into text
                        // through LangUtil. An empty or missing list shows an error.
                        Call<List<LanguageExt>> callLang = ApiClient.getLanguages();
                        callLang.enqueue(new Callback<List<LanguageExt>>() {
                            @Override
                            public void onResponse(Call<List<LanguageExt>> call, Response<List<LanguageExt>> response) {
                                if (response.isSuccessful()) {
                                    List<LanguageExt> languages = response.body();

                                    if (languages != null && !languages.isEmpty()) {
                                        String languagesText =
                                                "\u042f\u0437\u044b\u043a\u0438: " +
                                                        LangUtil.getLanguages(context, guide.getLanguages(), languages);
                                        guideLanguages.setText(languagesText);
                                    } else {
                                        Alert.showError(context);
                                    }
                                } else {
                                    Alert.showError(context);
                                }
                            }

                            @Override
                            public void onFailure(Call<List<LanguageExt>> call, Throwable t) {
                                Alert.showNetworkError(context);
                            }
                        });

                        ImageButton phoneButton = findViewById(R.id.phone_call_button);
                        phoneButton.setOnClickListener(v -> {
                            callPhone();
                        });

                        ImageButton messengerButton = findViewById(R.id.email_call_button);
                        messengerButton.setOnClickListener(v -> {
                            // Reads the guide's contacts at click time from the guide loaded here.
                            callMessenger(guide.getWhatsapp(), guide.getTelegram());
                        });

                        if (avatarView != null) {
                            GlideApp.with(context)
                                    .load(guide.getAvatarUrl())
                                    .placeholder(R.mipmap.ic_launcher)
                                    .error(R.mipmap.ic_launcher)
                                    .apply(new RequestOptions().circleCrop())
                                    .into(avatarView);
                        }
                    } else {
                        Alert.showError(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<Guide> call, Throwable t) {
                Alert.showNetworkError(context);
            }
        });
    }

    private void loadOrder() {
        Call<Order> call = ApiClient.getApiService().loadOrder(
                accessToken, orderID, LangUtil.getLanguage());
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (response.isSuccessful()) {
                    order = response.body();
                    if (order != null) {

                        // Both times are stored before startCheck, because the first tick runs at
                        // once and reads them.
                        endTime = order.getEndDateAdditional();
                        startTime = order.getStartDateAdditional();
                        startCheck();

                        // The guide is requested only after the order arrives, since its ID comes
                        // from the order.
                        loadGuide(order.getGuideID());
                    } else {
                        Alert.showError(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                Alert.showNetworkError(context);
            }
        });
    }

    private void startCheck() {
        // Cancelling first keeps a resume from leaving two timers running. A cancelled Timer
        // cannot schedule again, so a new one is made on each call.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // A TimerTask can be scheduled only once, so checkTimer builds a fresh one for every new
        // Timer.
        checkTimer();
        if (checkTimer != null) {
            // A delay of 0 runs the first tick immediately, then every 1000 ms with fixed delay.
            timer.schedule(checkTimer, 0, 1000);
        }

        // An end time of zero or below shows the time-over dialog at once instead of waiting for
        // the first tick.
        if (endTime <= 0) {
            timeOver();
        }
    }

    private void callPhone() {
        if (guide != null && guide.getLogin() != null) {
            CommunicationUtils.callPhone(context, guide.getLogin());
        }
    }

    private void callMessenger(String whatsapp, String telegram) {
        CommunicationUtils.callMessenger(this, whatsapp, telegram);
    }

    private void checkTimer() {

        checkTimer = new TimerTask() {
            @Override
            public void run() {
                // run executes on the Timer's background thread, so each second also sends a
                // status request.
                checkStatus();

                // Elapsed extra time, for example start 10:00:00 and now 10:05:30 give 330000 ms.
                timeSpend = System.currentTimeMillis() - startTime;

                long timeLeft = endTime - System.currentTimeMillis();
                // After the end this posts timeOver on every tick, and isAlertSender turns all but
                // the first into no-ops.
                if (timeLeft <= 0) {
                    runOnUiThread(() -> timeOver());
                }

                String timeSpendText = str(R.string.extra_time) +
                        ": " + DateTimeUtils.millisecondsToTime(timeSpend);

                // View updates must run on the UI thread, so the text is built here and applied
                // through runOnUiThread.
                runOnUiThread(() -> {
                    timeLeftButton.setText(timeSpendText);
                });
            }
        };
    }

    private void timeOver() {
        if (!isAlertSender) {
            Alert.showDialog(context, str(R.string.extra_time_ended), "");
            isAlertSender = true;
        }
    }

    private void loadSlider() {
        if (excursion != null) {
            carouselView.setImageListener(imageListener);
            // The page count follows the number of image IDs, although each page shows the same
            // URL.
            carouselView.setPageCount(excursion.getExcursionImagesId().size());
            description.setText(excursion.getName());
        }
    }

    private void prepareForEndOrder() {
        // Until the order has loaded, the button does nothing.
        if (order == null) {
            return;
        }

        // Posting to the static main-thread handler builds and shows the dialog on the UI thread.
        handler.post(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(getString(R.string.excursion_end_warning));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, str(R.string.yes),
                    (dialog, which) -> end(order.getId(), order.getPrice()));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, str(R.string.no),
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        });
    }

    private void end(int orderId, double price) {
        ProgressDialog progressDialog = ProgressDialog.show(
                context,
                null,
                str(R.string.sending),
                true);
        // Not cancelable, so the user cannot dismiss it while the request is in flight. It is
        // cancelled in both callbacks.
        progressDialog.setCancelable(false);

        // An order ID of 0 sends no request and shows an error instead.
        if (orderId != 0) {
            Call<Result> call = ApiClient.getApiService()
                    .endAdditionalTime(orderId, accessToken);
            call.enqueue(new Callback<Result>() {
                @Override
                public void onResponse(Call<Result> call, Response<Result> response) {
                    // Only a response that RestHelper accepts moves to EndOrderActivity. Otherwise
                    // the progress dialog closes and the screen stays.
                    if (RestHelper.isSuccessful(response)) {
                        Intent intent = new Intent(context, EndOrderActivity.class);
                        // The order ID and price are passed under the keys "orderID" and "price".
                        intent.putExtra("orderID", orderId);
                        intent.putExtra("price", price);
                        finish();
                        startActivity(intent);
                    }

                    progressDialog.cancel();
                }

                @Override
                public void onFailure(Call<Result> call, Throwable t) {
                    Alert.showNetworkError(context);
                    progressDialog.cancel();
                }
            });
        } else {
            Alert.showError(context);
        }
    }

    private void loadBottom() {
        if (excursion != null) {
            TextView priceLabel = findViewById(R.id.excursion_price_label);

            // Minutes become milliseconds, so 90 minutes give 5400000 ms. The long literal makes
            // the product a long.
            String duration = str(R.string.main_time) + DateHelper.timeLeft(excursion.getMinutes() * 60000L);
            excursionTimeButton.setText(duration);
            TextView descriptionLabel = findViewById(R.id.excursion_description_label);

            priceLabel.setText(String.valueOf(excursion.getPrice()));
            // The description is HTML. UlTagHandler receives the tags that Html does not handle
            // itself.
            descriptionLabel.setText(Html.fromHtml(excursion.getDescription(), null, new UlTagHandler()));
        }
    }

    // 6 is the status an order has while in additional time
    private void checkStatus() {
        // This activity is the callback, so the result arrives in onStatusReceived.
        new CheckStatusHelper().checkStatus(context, orderID, 6, this);
    }

    @Override
    public void onStatusReceived(boolean isSuccess, int status, int requestCode) {
        if (isSuccess) {
            // A status check that fails is ignored. A successful one with any status other than
            // STARTED_ADDITIONAL_TIME closes the screen.
            if (status == ExcursionConstants.STARTED_ADDITIONAL_TIME) {
                System.out.println("normal");
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the per-second polling and the Timer's thread. A cancelled TimerTask never runs
        // again.
        if (checkTimer != null) {
            checkTimer.cancel();
            timer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polling and label updates stop when the screen leaves the foreground, and start again
        // in onResume.
        if (checkTimer != null) {
            checkTimer.cancel();
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first order load completes there is nothing to time. loadOrder starts the
        // timer itself in that case.
        if (order != null) {
            startCheck();
        }
    }

    @Override
    public void initUI() {
        // Despite its name, this button shows the elapsed extra time, which each tick writes to
        // it.
        timeLeftButton = findViewById(R.id.time_left_button);
        excursionTimeButton = findViewById(R.id.excursion_time_button);
        endButton = findViewById(R.id.end_button);

        carouselView = findViewById(R.id.excursion_images_carousel);
        description = findViewById(R.id.description);
    }
}
