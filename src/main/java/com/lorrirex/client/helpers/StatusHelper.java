/*
 * Turns an excursion status code into its localized label. Each ExcursionConstants value has its
 * own string resource, and any other code gives a status-error string.
 */
package com.lorrirex.client.helpers;

import android.content.Context;

import com.lorrirex.client.R;
import com.lorrirex.client.constants.ExcursionConstants;

public class StatusHelper {

    public static String getStatus(Context context, int status){
        // Each case label must be a distinct compile-time constant. A code with no case here
        // reaches the default branch.
        switch (status) {
            case ExcursionConstants.PREPARE: return context.getString(R.string.prepare);
            case ExcursionConstants.START_SEARCH: return context.getString(R.string.guide_search);
            case ExcursionConstants.ACCEPTED: return context.getString(R.string.accepted);
            case ExcursionConstants.STARTED: return context.getString(R.string.started);
            case ExcursionConstants.ENDED: return context.getString(R.string.ended);
            case ExcursionConstants.ORDER_ADDITIONAL_TIME: return context.getString(R.string.ordered_extra_time);
            case ExcursionConstants.STARTED_ADDITIONAL_TIME: return context.getString(R.string.started_additional_time);
            case ExcursionConstants.ENDED_ADDITIONAL_TIME: return context.getString(R.string.ended_additional_time);
            case ExcursionConstants.DECLINED: return context.getString(R.string.guide_not_found);
            case ExcursionConstants.DECLINED_BY_TOURIST: return context.getString(R.string.declined_by_you);
            case ExcursionConstants.DECLINED_BY_GUIDE: return context.getString(R.string.declined_by_guide);
            // A code outside the known set still returns a displayable string, never null.
            default: return context.getString(R.string.order_status_error);
        }
    }
}
