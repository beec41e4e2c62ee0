/*
 * Checks a custom excursion request before it is sent. The chosen time must lie in the future and
 * at least one topic must be selected. Each failed rule shows its own error dialog, and the result
 * is true only when both rules pass.
 */
package com.lorrirex.client.helpers;

import android.content.Context;

import com.lorrirex.client.R;
import com.lorrirex.client.utils.Alert;

import java.util.ArrayList;

public class CustomExcursionHelper {

    public static boolean check(Context context, long dateInMillis, ArrayList<Integer> selectedTopics) {

        boolean success = true;

        long today = System.currentTimeMillis();
        
        // Both checks always run, so a past date and an empty topic list produce two dialogs.
        if(today > dateInMillis){
            success = false;
            Alert.showDialog(context, context.getString(R.string.error), context.getString(R.string.select_date_in_future));
        }

        if(selectedTopics.isEmpty()){
            success = false;
            Alert.showDialog(context, context.getString(R.string.error), context.getString(R.string.select_interest));
        }

        return success;
    }
}
