/*
 * Shows toasts and dialogs from any thread by posting each one to a Handler bound to the main
 * looper, so callers such as network callbacks need not be on the UI thread. Every posted task
 * catches its own exceptions, so a failure to show is logged or printed rather than thrown to the
 * caller. The dialogs either send the user to the login or main screen, or pop the current screen
 * via onBackPressed.
 */
package com.lorrirex.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.login.LoginActivity;

public class Alert {

    /**
     * Shared by all methods; posted tasks run on the main thread in the order they were posted.
     */
    private static final Handler toastHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once; the toast appears later, when the main thread runs the posted task.
     */
    public static void show(Context context, String message) {
        toastHandler.post(() -> {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("Alert", e.getMessage());
            }
        });

    }

    /**
     * The string lookup runs on the calling thread before posting; only showing the toast is
     * deferred.
     */
    public static void showNetworkError(Context context) {
        show(context, context.getString(R.string.network_error));
    }

    public static void showError(Context context) {
        show(context, context.getString(R.string.error));
    }


    /**
     * Non-cancelable, so the user must pick a button. The positive one opens LoginActivity without
     * finishing this activity; the neutral one dismisses, goes back, then starts MainActivity. The
     * auth analytics event is logged inside the posted task, each time the dialog is built.
     */
    public static void notAuthDialog(Activity activity) {
        toastHandler.post(() -> {
            try {
                FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(activity, FirebaseAnaliticsUtils.EVENT_AUTH);
                AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false).create();
                dialog.setTitle(activity.getString(R.string.not_auth_alert_title));
                dialog.setMessage(activity.getString(R.string.not_auth_body));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.auth), (dialogInterface, i) -> activity.startActivity(new Intent(activity, LoginActivity.class)));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.cancel), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    activity.onBackPressed();
                    activity.startActivity(new Intent(activity, MainActivity.class));
                });
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Title and message are fixed English text rather than resources; the only button calls
     * onBackPressed to leave the current screen. Unlike notAuthDialog, this dialog keeps the
     * builder's default cancelable setting.
     */
    public static void noBankCardDialog(Activity activity) {
        toastHandler.post(() -> {
            try {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .create();
                dialog.setTitle("No bank card");
                dialog.setMessage("Setup bank card in your profile");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), (dialogInterface, i) -> activity.onBackPressed());
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * A single neutral button that only dismisses the dialog.
     */
    public static void showDialog(Context context, String title, String message) {
        toastHandler.post(() -> {
            try {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ок", (dialogInterface, i) -> dialogInterface.dismiss());
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Same as the string overload, except the title is a string resource id resolved by
     * AlertDialog.setTitle(int).
     */
    public static void showDialog(Context context, int title, String message) {
        toastHandler.post(() -> {
            try {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ок", (dialogInterface, i) -> dialogInterface.dismiss());
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }
}
