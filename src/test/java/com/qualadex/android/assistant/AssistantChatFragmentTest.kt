/*
 * Robolectric tests of the chat screen, each opening MainActivity with a different intent. They
 * check the first bubble, the processing state and the disabled input while an answer is pending,
 * the answer's HTML, and the analytics events. They also check the thread kept or dropped over the
 * activity's life, and the daily summary from worker run to notification to chat. Statics are
 * reset before each test. Tests that need answers seed the provider and start the server through
 * loadAssistantData.
 */
package com.qualadex.android.assistant

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.qualadex.android.MainActivity
import com.qualadex.android.NotificationHelper
import com.qualadex.android.R
import com.qualadex.android.app
import com.qualadex.android.ask
import com.qualadex.android.awaitMain
import com.qualadex.android.bubble
import com.qualadex.android.chat
import com.qualadex.android.chatView
import com.qualadex.android.events
import com.qualadex.android.loadAssistantData
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.openChat
import com.qualadex.android.resetStatics
import com.qualadex.android.resetWorkManager
import com.qualadex.android.threadId
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssistantChatFragmentTest {
    @Before
    fun setUp() = resetStatics()

    @Test
    fun opensWithTheIntroForItsContext() {
        val chat = openChat()
        // Without extras, the only bubble is the plain intro.
        assertEquals(app.getString(R.string.assistant_intro), chat.chat.single().text)
        // coming back from the back stack recreates the view, and the intro is shown, not a spinner
        val fragment = chat.supportFragmentManager.fragments.single()
        // Detaching and then attaching the fragment destroys and recreates its view, as returning
        // from the back stack does.
        chat.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        chat.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertFalse(chat.chat.last().processing)
        // An asset under key_extra_bundle_asset switches to the intro that refers to it.
        val withAsset = openChat(Intent().putExtra("key_extra_bundle_asset", FlashcardAsset(42)))
        assertEquals(app.getString(R.string.assistant_intro_with_context), withAsset.chat.single().text)
        // A message from the notification takes the place of the intro and shows the daily summary
        // header.
        val fromNotification = openChat(Intent().putExtra(AssistantChatFragment.EXTRA_MESSAGE, "Your summary"))
        assertEquals("Your summary", fromNotification.chat.single().text)
        assertEquals(View.VISIBLE, fromNotification.chatView.findViewById<View>(R.id.header).visibility)
    }

    @Test
    fun askingShowsProcessingThenTheAnswer() {
        loadAssistantData()
        val activity = openChat(Intent().putExtra("key_extra_bundle_asset", FlashcardAsset(42)))
        val submit = activity.chatView.findViewById<ImageView>(R.id.submit_question)
        // A blank question adds no bubble.
        activity.ask("")
        assertEquals(1, activity.chat.size)

        activity.ask("Why【4:0†source】?")
        // The user's bubble keeps the text as typed, bracketed marker included, and the answer's
        // bubble starts empty.
        assertEquals(listOf("Why【4:0†source】?", ""), activity.chat.drop(1).map { it.text })
        // While the answer is pending, its bubble shows only the progress bar, and both the input
        // and the submit button are disabled.
        assertEquals(View.VISIBLE, activity.bubble(2).findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, activity.bubble(2).findViewById<View>(R.id.chat_bubble_text).visibility)
        assertFalse(submit.isEnabled || activity.chatView.findViewById<View>(R.id.question).isEnabled)
        // Asking logs exactly one event, which carries the question and the asset's id.
        assertTrue(events().single(), events().single().startsWith("ai_assistant_asked_question {"))
        assertTrue(events().single(), events().single().contains("value=Why【4:0†source】?") && events().single().contains("asset_id=42"))

        // Waits for the answer to arrive from the background.
        awaitMain { !activity.chat[2].processing }
        assertTrue(submit.isEnabled && activity.chatView.findViewById<View>(R.id.question).isEnabled)
        val html = shadowOf(activity.bubble(2).findViewById<WebView>(R.id.chat_bubble_text)).lastLoadDataWithBaseURL.data
        // The answer names asset 42 and repeats the question without the marker. It counts 3
        // answers, which are Ada's alone, without Bob's.
        assertTrue(html, html.contains("practice question f_id: 42.") && html.contains("following:  Why? You have answered 3"))
        assertEquals(View.GONE, activity.bubble(2).findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun leavingDropsTheThread() {
        loadAssistantData()
        // Built through the controller so the test can drive the activity's later lifecycle.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra(AssistantChatFragment.EXTRA_THREAD_UUID, "uuid-3")).setup()
        controller.get().ask("Hi")
        awaitMain { controller.get().chat.size == 3 && !controller.get().chat[2].processing }
        // Once answered, a thread id is stored under the UUID given in the intent.
        assertTrue(threadId("uuid-3") != null)
        // Destroying the activity removes the stored thread id.
        controller.pause().stop().destroy()
        assertNull(threadId("uuid-3"))
    }

    @Test
    fun dailySummaryOpensTheChatOnItsThread() {
        // This config adds the notification fields the worker needs.
        loadAssistantData("""{"api_key": "test-key", "assistant_id": "asst_test", "notification_title": "Daily summary",
            "notification_text": "See how you did", "notification_prompt": "Summarise my day", "notification_delay_hours": 24}""")
        // With the inline executor, enqueueing the request runs the worker.
        resetWorkManager()
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(AssistantWorker::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits until the worker's answer has arrived and the notification is posted.
        awaitMain { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_ASSISTANT, notification.channelId)
        assertEquals("Daily summary", notification.extras.getString("android.title"))
        assertEquals("See how you did", notification.extras.getString("android.text"))

        // The notification's intent carries the thread's UUID, and a thread id is already stored
        // for it.
        val intent = shadowOf(notification.contentIntent).savedIntent
        val threadUUID = intent.getStringExtra(AssistantChatFragment.EXTRA_THREAD_UUID)!!
        val threadId = threadId(threadUUID)!!
        val activity = openChat(intent)
        // The chat opens with the summary as its only bubble. It repeats the prompt and counts
        // Ada's 3 answers, 2 of them correct.
        assertEquals("Hi Ada! You asked: Summarise my day You have answered 3 practice questions, 2 of them correctly.", activity.chat.single().text)
        // A follow-up question goes to the same thread, so the stored id stays unchanged.
        activity.ask("And tomorrow?")
        awaitMain { !activity.chat[2].processing }
        assertTrue(activity.chat[2].text.contains("You asked: And tomorrow?"))
        assertEquals(threadId, threadId(threadUUID))
    }

    @Test
    fun dailySummaryHeaderTakesFeedbackAndOpensSettings() {
        // Opening the chat from a summary message logs the viewed event first.
        val activity = openChat(Intent().putExtra(AssistantChatFragment.EXTRA_MESSAGE, "Your summary"))
        // Turning notifications off opens the settings page of the assistant channel.
        activity.chatView.findViewById<View>(R.id.header_turn_off_notifications).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(NotificationHelper.CHANNEL_ASSISTANT, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // Yes shows the thank-you toast, and each answer logs its own event in click order.
        activity.chatView.findViewById<View>(R.id.header_helpful_yes).performClick()
        assertEquals(app.getString(R.string.assistant_thank_you_for_your_feedback), ShadowToast.getTextOfLatestToast())
        activity.chatView.findViewById<View>(R.id.header_helpful_no).performClick()
        assertEquals(listOf("ai_assistant_viewed_daily_summary {}", "ai_assistant_opened_notification_settings {}",
            "ai_assistant_feedback_positive {}", "ai_assistant_feedback_negative {}"), events())
    }
}
