/*
 * Maps interest IDs to localized names. The ID is a position in a fixed list of six string
 * resources, and a list of IDs is joined into one comma-separated display string.
 */
package com.lorrirex.client.helpers;

import android.content.Context;

import com.lorrirex.client.R;

import java.util.ArrayList;

public class InterestHelper {

    private static String getInterest(Context context, int interest) {
        ArrayList<String> interests = getInterests(context);
        // A negative ID gives an empty string instead of a list lookup.
        return interest >= 0? interests.get(interest) : "";
    }

    /**
     * The list position is the interest ID, from theater at 0 to zoo at 5, so changing the order
     * changes what stored IDs mean.
     */
    public static ArrayList<String> getInterests (Context context){
        ArrayList<String> interests = new ArrayList<>();
        interests.add(context.getString(R.string.theater));
        interests.add(context.getString(R.string.cinema));
        interests.add(context.getString(R.string.bowling));
        interests.add(context.getString(R.string.sports_playground));
        interests.add(context.getString(R.string.pool));
        interests.add(context.getString(R.string.zoo));
        return interests;
    }

    public static String getUserInterests(Context context,
                                          ArrayList<Integer> IDs){
        ArrayList<String> chosenInterests = new ArrayList<>();
        for (Integer i : IDs) {
            chosenInterests.add(getInterest(context, i));
        }
        // The list's toString gives "[a, b]", and removing the brackets leaves "a, b". For
        // example, IDs 0 and 2 give the theater and bowling strings joined by ", ", and an empty
        // ID list gives "".
        return chosenInterests.toString()
                .replace("[", "")
                .replace("]", "");
    }
}
