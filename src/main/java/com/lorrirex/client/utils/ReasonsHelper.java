/*
 * Returns a new list of four localized reasons in a fixed order, read from string resources on
 * each call, so callers may modify it freely.
 */
package com.lorrirex.client.utils;

import android.content.Context;

import com.lorrirex.client.R;

import java.util.ArrayList;

public class ReasonsHelper {

    public static ArrayList<String> getReasons(Context context) {
        ArrayList<String> reasons = new ArrayList<>();

        reasons.add(context.getString(R.string.reason_1));
        reasons.add(context.getString(R.string.reason_2));
        reasons.add(context.getString(R.string.reason_3));
        reasons.add(context.getString(R.string.reason_4));
        return reasons;
    }
}
