/*
 * Holds one language's data and is Serializable. getLanguage returns nativeName when the default
 * locale's language is "ru" in any case, and translatedName otherwise.
 */
package com.lorrirex.client.dto

import java.io.Serializable
import java.util.Locale

data class LanguageExt(
        val id: Int,
        val code: String,
        val iconBaseUrl: String,
        val name: String,
        val nativeName: String,
        val translatedName: String
) : Serializable {

    fun getLanguage(): String {
        return if (isRussian()) nativeName else translatedName
    }

    private fun isRussian(): Boolean {
        return Locale.getDefault().language.equals("ru", ignoreCase = true)
    }
}
