/*
 * Builds a comma-separated list of the user's chosen language names, and reports the language code
 * of the device's locale.
 */
package com.lorrirex.client.utils;

import android.content.Context;

import com.lorrirex.client.R;
import com.lorrirex.client.dto.LanguageExt;

import java.util.List;
import java.util.Locale;

public class LangUtil {

    public static String getLanguages(Context context, List<Integer> userLangs, List<LanguageExt> languageExts) {
        StringBuilder stringBuilder = new StringBuilder();
        for (LanguageExt languageExt : languageExts) {
            if (userLangs.contains(languageExt.getId()))
                stringBuilder.append(languageExt.getLanguage()).append(", ");
        }
        // Each match appends a trailing ", ", so a single name such as "En" already gives a length
        // of 4 and passes. The result keeps that trailing separator, and with no matches the
        // not-selected text is returned.
        if (stringBuilder.length() > 3)
            return stringBuilder.toString();
        else
            return context.getString(R.string.not_selected);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
