/*
 * Checks how FirebaseService reacts to push messages by calling onMessageReceived directly and
 * inspecting what follows. receive builds each message bundle, hands it to the service and idles
 * the main looper. Each test then looks at one kind of result: an AlertActivity and its dialog,
 * notifications posted to the shadow NotificationManager, or activity starts queued on the
 * application's shadow. Messages with a notification part open an alert whose buttons start the
 * target screen. Data-only messages post a notification, except type 5, which opens guide search
 * at once or at the next foreground, depending on ApiClient.isForegrounded.
 */
package com.lorrirex.client.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.base.AlertActivity;
import com.lorrirex.client.activities.order.CurrentOrderActivity;
import com.lorrirex.client.activities.order.SearchGuideActivity;
import com.lorrirex.client.activities.support.AllQuestionsActivity;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J18: push messages, handed to FirebaseService as Robolectric builds it. */
@RunWith(HostRunner.class)
public class FirebaseServiceTest {

    /**
     * A new service for each test, built by Robolectric in setUp; no messaging backend is involved
     * because receive calls it directly.
     */
    private FirebaseService service;

    @Before
    public void setUp() {
        // Runs before the service is created, so the service starts against the freshly prepared
        // device.
        Host.prepareDevice();
        service = Robolectric.buildService(FirebaseService.class).create().get();
    }

    /** A message as the messaging service delivers it: data as plain keys, the notification part under gcm.notification. */
    private void receive(String title, String body, boolean notification, String... data) {
        Bundle bundle = new Bundle();
        // With notification true, title and body go under the gcm.notification keys, with
        // gcm.notification.e set to mark a notification part. Otherwise they are plain data keys,
        // and a null is left out so a test can send a message that lacks one field.
        if (notification) {
            bundle.putString("gcm.notification.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        } else {
            if (title != null) bundle.putString("title", title);
            if (body != null) bundle.putString("body", body);
        }
        // The varargs are read as key, value pairs: "type", "4", "id", "77" puts type=4 and id=77.
        // An odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // Runs the work the service posted to the main looper, so started activities and
        // notifications exist before any assertion.
        Host.idle();
    }

    /**
     * Shadow of the app's NotificationManager; gives both the posted notifications and the created
     * channels.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(NotificationManager.class));
    }

    /** The alert shown: the title as the dialog's title, the message as its body, and the other texts. */
    private static AlertDialog alert(Activity alertActivity, String title, String message, String... texts) {
        // The checked texts may sit anywhere in the alert activity's visible texts. The title and
        // message must match the dialog's own title and message views exactly.
        assertTrue(alertActivity instanceof AlertActivity);
        List<String> shown = Host.visibleTexts(alertActivity);
        for (String text : texts) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Assumes the alert's dialog is the most recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, String.valueOf(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
        assertEquals(message, String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        // Returned so the caller can press the button under test.
        return dialog;
    }

    /**
     * Pops the next queued start; it is null once the queue is empty, which ends the loop in
     * assertGuideSearchOpened.
     */
    private static Intent nextStarted() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void startedExcursionNotificationOpensTheCurrentOrder() {
        // Type 4 with id "77": after the neutral button, the order screen must get 77 as an int
        // extra named orderID.
        receive("Excursion started", "Your guide is here", true, "type", "4", "id", "77");
        Activity alert = Host.startNext();
        alert(alert, "Excursion started", "Your guide is here").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        Intent order = nextStarted();
        assertEquals(CurrentOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(77, order.getIntExtra("orderID", -1));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void plainNotificationWithoutAnIdShowsItsTitleAndMessage() {
        // Type 1 without an id: the neutral button only closes the alert, and no next screen is
        // checked.
        receive("New sales", "Excursions on sale near you", true, "type", "1");
        Activity alert = Host.startNext();
        alert(alert, "New sales", "Excursions on sale near you").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void supportAnswerNotificationOpensAllQuestions() {
        // Type 2: the alert also shows Cancel and To support, and its negative button leads to
        // AllQuestionsActivity.
        receive("Support answered", "See your question", true, "type", "2", "id", "5");
        Activity alert = Host.startNext();
        alert(alert, "Support answered", "See your question", "Cancel", "To support")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(AllQuestionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void dataMessagePostsANotificationThatOpensMainUnlessAFieldIsMissing() {
        // A data-only type 1 message posts exactly one notification, on a channel whose id is the
        // app name and which must already exist.
        receive("Sale", "New excursions on sale", false, "type", "1");
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(Host.app().getString(R.string.app_name), n.getChannelId());
        assertTrue(notifications().getNotificationChannels().stream().anyMatch(c -> c.getId().equals(n.getChannelId())));
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New excursions on sale", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message missing the body, missing the title, or missing the type posts nothing more,
        // so the count stays at 1.
        receive("Sale", null, false, "type", "1");
        receive(null, "New excursions on sale", false, "type", "1");
        receive("Sale", "New excursions on sale", false);
        assertEquals(1, notifications().size());
    }

    /** The order opened from an accepted order: guide search over MainActivity. */
    private static void assertGuideSearchOpened(String orderId) {
        // Drains every queued start. Short names are sorted so start order does not matter, but
        // exactly MainActivity and SearchGuideActivity must appear, the latter with the order id
        // as a string extra.
        List<String> started = new ArrayList<>();
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            started.add(intent.getComponent().getShortClassName());
            if (intent.getComponent().getClassName().equals(SearchGuideActivity.class.getName())) {
                assertEquals(orderId, intent.getStringExtra("id"));
            }
        }
        Collections.sort(started);
        assertEquals(Arrays.asList(".activities.MainActivity", ".activities.order.SearchGuideActivity"), started);
    }

    @Test
    public void acceptedOrderInTheForegroundOpensGuideSearchAtOnce() {
        Host.launch();
        // Waits up to 5 s for ApiClient to see the launched activity. The queue is then cleared,
        // so only starts caused by the message are counted.
        assertTrue(Host.waitUntil(ApiClient::isForegrounded, 5000));
        shadowOf(Host.app()).clearNextStartedActivities();
        receive("Order accepted", "A guide is coming", false, "type", "5", "id", "31");
        assertGuideSearchOpened("31");
        // In the foreground, guide search opens directly and no notification is posted.
        assertEquals(0, notifications().size());
    }

    @Test
    public void acceptedOrderInTheBackgroundOpensGuideSearchOnceAtTheNextForeground() {
        Activity main = Host.launch();
        // Pauses and stops the only activity, then idles a second, so ApiClient reports the app as
        // in the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ApiClient.isForegrounded());
        shadowOf(Host.app()).clearNextStartedActivities();

        receive("Order accepted", "A guide is coming", false, "type", "5", "id", "32");
        // In the background nothing starts: one notification is posted and the order id "32" is
        // stored in SP for later.
        assertNull(nextStarted());
        assertEquals(1, notifications().size());
        assertEquals("32", SP.getStoredOrderId(Host.app()));

        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // Relaunching from the launcher intent brings the app to the foreground, which consumes
        // the stored order.
        Activity again = Host.start(launcher);
        assertTrue(ApiClient.isForegrounded());
        assertGuideSearchOpened("32");
        // After the stored order is consumed, the notification is removed, the stored order id
        // becomes "" and the stored notification id becomes -1.
        assertEquals(0, notifications().size());
        assertEquals("", SP.getStoredOrderId(Host.app()));
        assertEquals(-1, SP.getStoredNotificationId(Host.app()));

        // A second background and foreground cycle starts nothing, so the stored order opens guide
        // search only once.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(again);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.start(launcher);
        assertTrue(ApiClient.isForegrounded());
        assertNull(nextStarted());
    }
}
