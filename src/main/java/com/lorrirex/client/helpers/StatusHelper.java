package com.lorrirex.client.helpers;

import android.content.Context;

import com.lorrirex.client.R;

public class StatusHelper {

    /**
     * Maps an order status code to its label. Code 8 and any value outside 0–11 get the
     * status-error text.
     */
    public static String getStatus(Context context, int status){
        switch (status) {
            case 0: return context.getString(R.string.prepare);
            case 1: return context.getString(R.string.guide_search);
            case 2: return context.getString(R.string.accepted);
            case 3: return context.getString(R.string.started);
            case 4: return context.getString(R.string.ended);
            case 5: return context.getString(R.string.ordered_extra_time);
            case 6: return context.getString(R.string.started_additional_time);
            case 7: return context.getString(R.string.ended_additional_time);
            case 9: return context.getString(R.string.guide_not_found);
            case 10: return context.getString(R.string.declined_by_you);
            case 11: return context.getString(R.string.declined_by_guide);
            default: return context.getString(R.string.order_status_error);
        }
    }
}
