/*
 * Stand-in for the host program: Android itself, played here by Robolectric, with the device's
 * part (see README). Not part of the app.
 */
package com.lorrirex.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.SP;
import com.lorrirex.stub.StubServer;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The host's part, played under Robolectric: what Android and the device would do for the app.
 * It starts the backend stand-in once per JVM and points the app at it (system property
 * lorrirex.baseUrl, read by ApiConstants.BASE_URL), grants the permissions the app asks for, gives
 * the device a position in the seeded city, sets up the ProcessLifecycleOwner provider, launches
 * the app from the manifest's launcher intent, runs the main looper while the network answers,
 * starts the activities the app asks for, and reads the screen back (PNG and visible texts).
 */
public final class Host {

    /** A point in the seeded city, where the device says it is. */
    public static final double LATITUDE = 55.7558;
    public static final double LONGITUDE = 37.6173;

    private Host() {
    }

    /**
     * Starts the backend stand-in once per JVM, outside the app's sandbox and before the app
     * exists (HostRunner calls it), so the app's ApiConstants.BASE_URL reads its address.
     */
    static synchronized void startBackend() {
        if (System.getProperty("lorrirex.baseUrl") == null) {
            try {
                StubServer server = StubServer.start(Integer.getInteger("start.port", 0));
                System.setProperty("lorrirex.baseUrl", server.baseUrl());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // On a device Retrofit and OkHttp see this VM name and deliver callbacks on the main
        // thread; the JVM under Robolectric reports its own.
        System.setProperty("java.vm.name", "Dalvik");
    }

    public static String baseUrl() {
        return System.getProperty("lorrirex.baseUrl");
    }

    /** Calls the stand-in's control entry (what a person does elsewhere) and returns its answer. */
    public static String control(String pathAndQuery) {
        return post("control/" + pathAndQuery, RequestBody.create(null, new byte[0]));
    }

    /** Signs a new phone up as the app's sign-up does, and returns the new user's id. */
    public static int signUp(String phone) {
        String answer = post("excursion-order-service/api/v2/oauth/signup",
                RequestBody.create(MediaType.parse("application/json"), "{\"phone\":\"" + phone + "\"}"));
        return new JsonParser().parse(answer).getAsJsonObject().get("userID").getAsInt();
    }

    /**
     * Sends a request to the stand-in as another device of a user would, and returns its answer;
     * an answer that is not a success fails.
     */
    public static String post(String path, RequestBody body) {
        Request request = new Request.Builder().url(baseUrl() + path).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String answer = response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(path + ": " + response.code() + " " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a phone in through the control entry and stores its tokens as the app does. */
    public static void signIn(String phone) {
        JsonObject tokens = new JsonParser().parse(control("sign-in?phone=" + phone)).getAsJsonObject();
        SP.saveAccessToken(app(), tokens.get("accessToken").getAsString());
        SP.setRefreshToken(app(), tokens.get("refreshToken").getAsString());
    }

    /** The device's part: permissions granted and a known position. */
    public static void prepareDevice() {
        Application app = app();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Shadows.shadowOf(lm).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(LATITUDE);
            location.setLongitude(LONGITUDE);
            location.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).simulateLocation(location);
        }
    }

    /** Starts the app as Android does: the provider set up, then the launcher activity. */
    public static Activity launch() {
        freshProcessLifecycle();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launcher);
    }

    /**
     * Robolectric gives each run a new Application but keeps static state, so the process-wide
     * lifecycle is set back to that of a new process, as a real start of the app would find it.
     */
    private static void freshProcessLifecycle() {
        try {
            Field initialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
            LifecycleOwner owner = ProcessLifecycleOwner.get();
            // The earlier run's process leaves the foreground: its observers (and this run's
            // Application, which registered before this reset) hear ON_STOP.
            LifecycleRegistry old = (LifecycleRegistry) owner.getLifecycle();
            if (old.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                old.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }
            set(owner, "mStartedCounter", 0);
            set(owner, "mResumedCounter", 0);
            set(owner, "mPauseSent", true);
            set(owner, "mStopSent", true);
            LifecycleRegistry registry = new LifecycleRegistry(owner);
            set(owner, "mRegistry", registry);
            // Robolectric creates the Application before the test, so an observer it registered in
            // onCreate moves to the new process lifecycle, as on a device, where the provider runs
            // before Application.onCreate.
            if (app() instanceof LifecycleObserver) {
                registry.addObserver((LifecycleObserver) app());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Starts the activity an intent names and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity the app asked for, or returns null when it asked for none. */
    public static Activity startNext() {
        Intent next = Shadows.shadowOf(app()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false when it still fails at the timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the main looper until the app's calls to the network are answered and handled, as a
     * person waits for a screen to load before going on.
     */
    public static void settle() {
        Dispatcher calls = appClient().dispatcher();
        // Quiet for three checks in a row: an answer handled on the main looper may send a new call.
        int[] quietChecks = {0};
        waitUntil(() -> {
            boolean quiet = calls.runningCallsCount() + calls.queuedCallsCount() == 0;
            quietChecks[0] = quiet ? quietChecks[0] + 1 : 0;
            return quietChecks[0] >= 3;
        }, 20000);
    }

    /** The OkHttpClient behind ApiClient's Retrofit, which sends every call of the app. */
    private static OkHttpClient appClient() {
        try {
            Object handler = Proxy.getInvocationHandler(ApiClient.getApiService());
            Field retrofit = handler.getClass().getDeclaredField("this$0");
            retrofit.setAccessible(true);
            return (OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees: the activity's window, then a dialog shown over it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
