/*
 * Keeps the shopping style choice and its free-text comment in the default shared preferences, and
 * maps a style index to its localized name. The index is a position in a fixed list of six string
 * resources. Reads fall back to 0 and "" when nothing was saved.
 */
package com.lorrirex.client.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrirex.client.R;

import java.util.ArrayList;

public class ShoppingHelper {

    public static String getShoppingType(Context context, int shopping){
        // A negative index falls back to the first style, the classic one. Each call builds the
        // list again from resources.
        return shopping >= 0? getAllShopping(context).get(shopping)
                : getAllShopping(context).get(0);
    }

    /**
     * List position is the stored shopping value, so the order must stay stable for saved
     * preferences to keep their meaning.
     */
    public static ArrayList<String> getAllShopping(Context context) {
        ArrayList<String> shopping = new ArrayList<>();
        shopping.add(context.getString(R.string.classic_shopping));
        shopping.add(context.getString(R.string.casual_shopping));
        shopping.add(context.getString(R.string.sport_shopping));
        shopping.add(context.getString(R.string.academ_shopping));
        shopping.add(context.getString(R.string.special_clother_shopping));
        shopping.add(context.getString(R.string.business_shopping));
        return shopping;
    }

    public static int getShopping(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0, the classic style, when nothing was saved under "shopping".
        return sp.getInt("shopping", 0);
    }

    public static String getShoppingComment(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no comment was saved.
        return sp.getString("shoppingComment", "");
    }

    public static void saveShopping(Context context, int shopping) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("shopping", shopping);
        // apply writes to disk in the background, and a read in the same process right after it
        // sees the new value.
        editor.apply();
    }

    public static void saveShoppingComment(Context context, String shoppingComment) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("shoppingComment", shoppingComment);
        editor.apply();
    }
}
