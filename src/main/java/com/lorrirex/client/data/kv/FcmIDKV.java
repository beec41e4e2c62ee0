package com.lorrirex.client.data.kv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the push (FCM) token in the app's default preferences, beside the values of SP.
 */
public class FcmIDKV {

    private static final String KEY_FCM_ID = "fcmId";

    private static SharedPreferences getSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void set(Context context, String fcmId) {
        getSharedPreference(context).edit().putString(KEY_FCM_ID, fcmId).apply();
    }

    /**
     * Returns "" until a token has been set.
     */
    public static String get(Context context) {
        return getSharedPreference(context).getString(KEY_FCM_ID, "");
    }
}
