/*
 * Background job that asks the assistant for a summary and posts it. It loads the config, and
 * stops quietly when notifications are not set up. It asks the configured prompt on a fresh thread
 * UUID, then builds a notification whose intent carries the answer and that UUID to MainActivity,
 * where the chat continues on the same thread. A failed ask ends as Result.failure and posts
 * nothing.
 */
package com.qualadex.android.assistant

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.qualadex.android.Debug
import com.qualadex.android.MainActivity
import com.qualadex.android.NotificationHelper
import java.util.UUID

/**
 * The daily summary: asks the notification prompt on a new thread and posts the answer as a
 * notification whose tap opens the chat on that thread.
 */
class AssistantWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Debug.v()
        // The worker's process may not have opened the app, so the config is loaded here.
        Assistant.initialize(applicationContext)
        // Missing notification settings end as success, so WorkManager does not record the run as
        // failed.
        if (!Assistant.isNotificationAvailable()) {
            Debug.v("Assistant notification config is not setup")
            return Result.success()
        }
        // The !! throws on a null config, and this line is reached only after
        // isNotificationAvailable returned true.
        val config = Assistant.config!!

        // Each run starts its own thread, and the chat opened from the notification continues on
        // it.
        val threadUUID = UUID.randomUUID().toString()
        val answer = Assistant.askQuestionTask(applicationContext, null, config.notification_prompt!!, threadUUID)
            ?: return Result.failure()

        val intent = Intent(applicationContext, MainActivity::class.java)
            .putExtra(AssistantChatFragment.EXTRA_MESSAGE, answer)
            .putExtra(AssistantChatFragment.EXTRA_THREAD_UUID, threadUUID)
            // a chat already open is replaced by the one with this answer
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Every run reuses request code 0 for the same activity, so FLAG_UPDATE_CURRENT puts the
        // latest answer and UUID into the one shared PendingIntent. FLAG_IMMUTABLE is required by
        // newer Android versions.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(applicationContext, NotificationHelper.CHANNEL_ASSISTANT)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(config.notification_title)
            .setContentText(config.notification_text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The fixed NOTIFICATION_ID makes a new summary replace the previous one instead of adding
        // another.
        NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
        Debug.v("Assistant notification posted")
        return Result.success()
    }

    companion object {
        const val NOTIFICATION_ID = 1001
    }
}
