/*
 * Static helpers over the app's default SharedPreferences that keep the first-launch flag, access
 * and refresh tokens, a stored order id, a stored notification id and a device UUID. Each call
 * fetches the default preferences again. Writes use apply, so the in-memory value changes at once
 * and the disk write happens later.
 */
package com.lorrirex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

public class SP {

    private static final String KEY_UUID = "uuid";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_IS_FIRSTLAUNCH = "isFirstLaunch";
    private static final String PREF_STORED_ORDER_ID = "PREF_STORED_ORDER_ID";
    private static final String PREF_STORED_NOTIFICATION_ID = "PREF_STORED_NOTIFICATION_ID ";
    private static final String REFRESH_TOKEN = "refresh_token";

    private static SharedPreferences getSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns true until setNotFirstLaunch has stored false, since a missing key falls back to
     * true.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences p = getSharedPreference(context);
        return p.getBoolean(KEY_IS_FIRSTLAUNCH, true);
    }

    /**
     * Blanks both tokens to empty strings, so getAccessToken and getRefreshToken then return "".
     */
    public static void logOut(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_ACCESS_TOKEN, "")
                .putString(REFRESH_TOKEN, "")
                .apply();
    }

    public static void setNotFirstLaunch(Context context) {
        SharedPreferences p = getSharedPreference(context);
        p.edit().putBoolean(KEY_IS_FIRSTLAUNCH, false).apply();
    }

    /**
     * Putting null removes the key, so getAccessToken then falls back to "". The refresh token is
     * left untouched, unlike logOut.
     */
    public static void clearCredentials(Context context) {
        SharedPreferences p = getSharedPreference(context);
        p.edit().putString(KEY_ACCESS_TOKEN, null).apply();
    }

    public static void saveAccessToken(Context context, String accessToken) {
        SharedPreferences p = getSharedPreference(context);
        p.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
    }

    public static String getAccessToken(Context context) {
        SharedPreferences p = getSharedPreference(context);
        return p.getString(KEY_ACCESS_TOKEN, "");
    }

    public static void setStoredOrderId(Context context, String orderId) {
        SharedPreferences p = getSharedPreference(context);
        p.edit().putString(PREF_STORED_ORDER_ID, orderId).apply();
    }

    public static String getStoredOrderId(Context context) {
        SharedPreferences p = getSharedPreference(context);
        return p.getString(PREF_STORED_ORDER_ID, "");
    }

    public static void setStoredNotificationId(Context context, int id) {
        SharedPreferences p = getSharedPreference(context);
        p.edit().putInt(PREF_STORED_NOTIFICATION_ID, id).apply();
    }

    /**
     * Returns -1 when no id has been stored yet.
     */
    public static int getStoredNotificationId(Context context) {
        SharedPreferences p = getSharedPreference(context);
        return p.getInt(PREF_STORED_NOTIFICATION_ID, -1);
    }

    /**
     * Creates the id lazily. The first call finds "" and stores a new random UUID. Later calls
     * return that same stored string until the preferences are cleared.
     */
    public static String getDeviceID(Context context) {
        SharedPreferences p = getSharedPreference(context);
        String uuid = p.getString(KEY_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            p.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Reads any caller-given key, and gives 0 when it is absent.
     */
    public static int getInt(Context context, String key) {
        return getSharedPreference(context).getInt(key, 0);
    }

    public static String getRefreshToken(Context context) {
        return getSharedPreference(context).getString(REFRESH_TOKEN, "");
    }

    public static void setRefreshToken(Context context, String refreshToken) {
         getSharedPreference(context).edit().putString(REFRESH_TOKEN, refreshToken).apply();
    }

}
