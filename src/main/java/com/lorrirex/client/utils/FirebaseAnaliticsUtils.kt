/*
 * Holds the event names the app logs to Firebase Analytics and logs one named event, with no
 * parameters, for a given context.
 */
package com.lorrirex.client.utils

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseAnaliticsUtils {
    //Analitics Events names
    const val EVENT_START_FIND_GUIDE_AT_TIME = "start_find_guide_at_time"
    const val EVENT_CHOOSE_EXCURSION_IN_LIST = "choose_excursion_in_list"
    const val EVENT_AUTH = "authorise"
    const val EVENT_SAVE_PROFILE = "save_profile"
    const val EVENT_OPEN_APP = "session_start"
    const val EVENT_APP_REMOVE = "app_remove"
    const val EVENT_FIND_NEAREST_GUIDE = "find_nearest_guide"
    const val EVENT_FIND_EXCURSION = "find_excursion"
    const val EVENT_SUPPORT_ASK_QUESTION = "support_ask_question"
    const val EVENT_SHOW_NEAREST_EXCURSION_AT_MAP = "show_nearest_excursion_at_map"
    const val EVENT_START_FIND_EXCURSION = "start_find_excursion"

    fun logFirebaseEvent(context: Context, eventName: String) {
        // The instance is looked up on each call, not kept in this object.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Null means the event carries no parameters, only its name.
        firebaseAnalytics.logEvent(eventName, null)
    }
}
