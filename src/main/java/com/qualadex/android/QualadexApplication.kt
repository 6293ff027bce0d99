/*
 * Sets up the whole process: it creates the assistant notification channel and gives WorkManager
 * its configuration.
 */
package com.qualadex.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration

class QualadexApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // The channel is created on every start. Creating a channel that already exists does not
        // reset the importance the user chose.
        val channel = NotificationChannel(NotificationHelper.CHANNEL_ASSISTANT, getString(R.string.assistant_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    // No manifest merger runs WorkManager's initializer, so the app hands WorkManager its configuration.
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()
}
