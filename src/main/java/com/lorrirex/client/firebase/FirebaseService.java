/*
 * Handles Firebase Cloud Messaging events. A refreshed token is saved through FcmIDKV. A message
 * with a notification payload and a non-null body opens AlertActivity with its title, body, type
 * and id. A data-only message is turned into a system notification that opens MainActivity. An
 * order-accepted message (type "5" with an id) is shown directly if the app is in the foreground.
 * In the background, its order id and notification id are stored in SP before the notification is
 * posted.
 */
package com.lorrirex.client.firebase;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.base.AlertActivity;
import com.lorrirex.client.data.kv.FcmIDKV;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.SP;

public class FirebaseService extends FirebaseMessagingService {

    /**
     * TITLE, TYPE and ID serve both as keys in the incoming data map and as extra names for
     * AlertActivity; MESSAGE is only an extra name.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String BODY = "body";
    private static final String ORDER_ACCEPTED_TYPE = "5";
    private static final String TYPE = "type";
    private static final String ID = "id";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FcmIDKV.set(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Read before branching so both the notification and data-only paths can use them; either
        // may be null.
        String type = remoteMessage.getData().get(TYPE);
        String objectId = remoteMessage.getData().get(ID);

        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();

            if (body != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                // A missing type or id becomes 0. Otherwise type and id must be decimal integer
                // strings, since Integer.parseInt throws on anything else.
                int intType = Integer.parseInt(type == null ? "0" : type);
                int intId = Integer.parseInt(objectId == null ? "0" : objectId);

                // The launch is posted to the main looper, so AlertActivity is started from the
                // main thread rather than from the thread that delivered the message.
                handler.post(() -> {
                    Intent alertIntent = new Intent(this, AlertActivity.class);
                    // The activity is started from a Service context, which needs NEW_TASK.
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    alertIntent.putExtra(TITLE, title);
                    alertIntent.putExtra(MESSAGE, body);
                    alertIntent.putExtra(TYPE, intType);
                    alertIntent.putExtra(ID, intId);
                    startActivity(alertIntent);
                });
            }

        } else if (remoteMessage.getData() != null) {
            String body = remoteMessage.getData().get(BODY);
            String title = remoteMessage.getData().get(TITLE);

            // A data message missing its body, title or type is dropped without any notification.
            if (body == null || title == null || type == null) {
                return;
            }

            // The notification channel id is the app name string.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_order)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            Intent intent = new Intent(this, MainActivity.class);
            // Opens MainActivity in a new task and clears any existing one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            mBuilder.setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();
            // The id comes from this Notification object's hash code; the same object is passed to
            // notify below, so the stored id matches the posted one.
            int notificationId = notification.hashCode();

            //if an order was accepted while the app is in the foreground, show it right away
            if (type.equals(ORDER_ACCEPTED_TYPE) && objectId != null) {
                if (ApiClient.isForegrounded()) {
                    ApiClient.showLastAcceptedOrder(this, objectId);
                    // In the foreground the order is shown at once and no system notification is
                    // posted.
                    return;
                } else {
                    //save orderId and notificationId so the order can be shown later
                    SP.setStoredNotificationId(this, notificationId);
                    SP.setStoredOrderId(this, objectId);
                }
            }

            NotificationManagerCompat.from(this).notify(notification.hashCode(), notification);
        }
    }
}
