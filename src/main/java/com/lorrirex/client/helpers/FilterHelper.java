/*
 * Stores the user's category and topic filter IDs as ints in the default shared preferences. It
 * also maps a category ID to its display name through a fixed list of string resources. Saves use
 * apply, which writes to disk in the background, while reads return 0 when nothing was saved.
 */
package com.lorrirex.client.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrirex.client.R;

import java.util.ArrayList;

public class FilterHelper {

    /**
     * An ID of 0 or less gives the "category not selected" string instead of a list entry. A
     * positive ID indexes getAllCategories, so 2 gives the classic string.
     */
    private static String getFilterCategory(Context context, int IDFilter) {
        ArrayList<String> categories = getAllCategories(context);
        String category = context.getString(R.string.category_not_selected);
        if (IDFilter > 0) {
            category = categories.get(IDFilter);
        }
        return category;
    }

    public static void saveCategory(Context context, int category) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The "categoryFilter" key must match the one read in getCategoryID.
        editor.putInt("categoryFilter", category);
        editor.apply();
    }

    public static void saveTopic(Context context, int topic) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The "topicFilter" key must match the one read in getTopicID.
        editor.putInt("topicFilter", topic);
        editor.apply();
    }

    public static String getCategory(Context context) {
        int categoryID = getCategoryID(context);
        return getFilterCategory(context, categoryID);
    }

    public static int getTopicID(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("topicFilter", 0);
    }

    public static int getCategoryID(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key returns 0, which getFilterCategory treats as no category selected.
        return sp.getInt("categoryFilter", 0);
    }

    /**
     * The order of this list defines the IDs: 0 is not selected, 1 is shopping, 2 is classic, 3 is
     * impression and 4 is event. Reordering it changes the meaning of saved values.
     */
    public static ArrayList<String> getAllCategories(Context context){
        ArrayList<String> categories = new ArrayList<>();
        categories.add(context.getString(R.string.not_selected));
        categories.add(context.getString(R.string.shopping));
        categories.add(context.getString(R.string.classic));
        categories.add(context.getString(R.string.impression));
        categories.add(context.getString(R.string.event));
        return categories;
    }
}
