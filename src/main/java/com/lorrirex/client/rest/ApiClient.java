/*
 * Application subclass that sets up the shared ApiService and the app's libraries at startup.
 * onCreate builds a Retrofit client over OkHttp and stores it in a static field, then starts crash
 * reporting, VK, Yandex Metrica, the notification channel and process-wide lifecycle tracking.
 * onStart and onStop then flip a static foreground flag, and each return to the foreground opens
 * any accepted order left pending in preferences.
 */
package com.lorrirex.client.rest;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.crashlytics.android.Crashlytics;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.order.SearchGuideActivity;
import com.lorrirex.client.dto.LanguageExt;
import com.lorrirex.client.rest.authenticator.TokenAuthenticator;
import com.lorrirex.client.rest.interceptor.AuthorizationInterceptor;
import com.lorrirex.client.utils.FirebaseAnaliticsUtils;
import com.lorrirex.client.utils.SP;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Single;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient extends Application implements DefaultLifecycleObserver {
    /**
     * Set in onCreate and null until then, so getApiService and the language helpers need the
     * Application to have been created first.
     */
    private static ApiService sApiService;
    private static boolean foregrounded;

    public static ApiService getApiService() {
        return sApiService;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Gson parses response bodies and the RxJava2 adapter lets ApiService methods return
        // Observable or Single besides Call.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(ApiConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Every ApiService request passes this interceptor, and OkHttp calls the authenticator
        // when a response comes back 401 or 407.
        httpClient.addInterceptor(new AuthorizationInterceptor(this));
        httpClient.authenticator(new TokenAuthenticator(this));
        // Only the connect phase is set to 30 seconds; read and write keep OkHttp's defaults.
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        builder.client(httpClient.build());

        Retrofit retrofit = builder.build();

        sApiService = retrofit.create(ApiService.class);

        VKSdk.initialize(getApplicationContext());

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(ApiConstants.APP_METRICA).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        createNotificationChannel();

        // Registering here makes onStart and onStop below run for the whole process, not for a
        // single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(this, FirebaseAnaliticsUtils.EVENT_OPEN_APP);
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name) + " channel";
            // The app_name string serves as both channel id and name; creating a channel whose id
            // already exists only updates it, so running this on every launch adds no duplicates.
            String channelId = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        ApiClient.foregrounded = true;
        showLastAcceptedOrderIfNecessary();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        ApiClient.foregrounded = false;
    }

    private void showLastAcceptedOrderIfNecessary() {
        String id = SP.getStoredOrderId(this);
        int notifID = SP.getStoredNotificationId(this);

        // An empty id or a notification id of -1 means nothing is pending; both must be set for
        // the order to open.
        if(!id.isEmpty() && notifID != -1) {
            // The notification is cancelled before the screen opens, and both stored values are
            // reset afterwards so the same order opens only once.
            NotificationManagerCompat.from(this).cancel(notifID);

            showLastAcceptedOrder(this, id);

            SP.setStoredOrderId(this, "");
            SP.setStoredNotificationId(this, -1);
        }
    }

    /**
     * Opens SearchGuideActivity for the given order id on top of a fresh MainActivity task, so
     * Back returns to the main screen.
     */
    public static void showLastAcceptedOrder(Context context, String id) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent searchGuideIntent = new Intent(context, SearchGuideActivity.class);
        searchGuideIntent.putExtra(context.getString(R.string.id), id);
        searchGuideIntent.putExtra(context.getString(R.string.is_custom), true);
        searchGuideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addNextIntent(mainIntent);
        taskStackBuilder.addNextIntent(searchGuideIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and overwrites its
        // extras with the newest id.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch(PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public static boolean isForegrounded() {
        return foregrounded;
    }

    /*
                Locales
        */
    public static Call<List<LanguageExt>> getLanguages() {
        // Passes the device language, e.g. ru for a Russian locale, as the countryCode path
        // segment.
        return sApiService.getLanguages(Locale.getDefault().getLanguage());
    }

    public static Single<List<LanguageExt>> getLanguagesRX() {
        return sApiService.getLanguagesRX(Locale.getDefault().getLanguage());
    }
}
