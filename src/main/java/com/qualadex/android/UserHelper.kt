/*
 * Keeps the signed-in user's id in the default shared preferences.
 */
package com.qualadex.android

import android.content.Context
import androidx.preference.PreferenceManager

object UserHelper {
    private const val sharedPrefsActiveUserId = "shared_prefs_active_user_id"

    /**
     * The signed-in user's id, or null when nobody is signed in.
     */
    fun getActiveUser(context: Context) : Int? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // contains tells an unset id apart from a stored 0, so the 0 default of getInt is never
        // returned for a missing key.
        return if (preferences.contains(sharedPrefsActiveUserId)) preferences.getInt(sharedPrefsActiveUserId, 0) else null
    }

    fun setActiveUser(context: Context, userId: Int) {
        // apply writes to disk in the background, but getActiveUser sees the new id at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(sharedPrefsActiveUserId, userId).apply()
    }
}
