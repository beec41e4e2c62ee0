/*
 * Supplies the support topics shown in the support list. There is only one, a localized call-me
 * request, and SupportFragment uses its text as the question title.
 */
package com.lorrirex.client.helpers;

import android.content.Context;

import com.lorrirex.client.R;

public class SupportHelper {

    public static String[] getSupportQuestions(Context context) {
        return new String[]{context.getString(R.string.problem_call_me)};
    }
}
