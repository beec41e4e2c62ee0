package com.lorrirex.client.utils;

import android.app.Activity;
import android.content.Context;

public class ImageHelper {

    /**
     * Glide refuses to start a load for a destroyed activity, so a null context or a finishing or
     * destroyed activity is not valid. Any other context is.
     */
    public static boolean isValidContext(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
