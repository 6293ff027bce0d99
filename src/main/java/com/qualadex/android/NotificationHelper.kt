/*
 * Checks the state of the assistant's notification channel and opens its settings.
 * QualadexApplication creates the channel at start, and AssistantWorker posts to it.
 */
package com.qualadex.android

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {
    const val CHANNEL_ASSISTANT = "hlt_notification_channel_assistant"

    /**
     * The assistant channel must exist and not be blocked, and the app's notifications must be on.
     */
    fun isAssistantChannelEnabled(context: Context) : Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        // This is null when the channel was never created.
        val channel = notificationManager.getNotificationChannel(CHANNEL_ASSISTANT)
        // IMPORTANCE_NONE is how a channel the user turned off shows up.
        return notificationManager.areNotificationsEnabled() && channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Opens the system settings of one of the app's notification channels.
     */
    fun startNotificationsRequest(activity: Activity, channelId: String) {
        // Opens the settings page of this one channel rather than the app's whole notification
        // page. The package and channel extras pick the app and the channel.
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        activity.startActivity(intent)
    }
}
