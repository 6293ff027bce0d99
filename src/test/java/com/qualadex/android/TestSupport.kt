/*
 * Test helpers shared by the tests and the start example. They seed the provider and preferences,
 * open MainActivity under Robolectric, and drive and read the chat through its views. They also
 * wait for answers from background threads and reset process-wide state between tests. The chat
 * helpers find the fragment's views by id and rely on MainActivity holding exactly one fragment.
 */
package com.qualadex.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.content.contentValuesOf
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import com.google.android.material.textfield.TextInputEditText
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.qualadex.android.assistant.Assistant
import com.qualadex.android.assistant.AssistantChatFragment
import com.qualadex.android.network.AssistantsApiServer
import com.qualadex.android.provider.DatabaseContract
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// Shared by the tests and the README's start example.

const val API_KEY = "test-key"
const val ASSISTANT_ID = "asst_test"
/**
 * CONFIG holds only the key and the assistant id, with no notification fields, so the daily
 * summary test passes its own config.
 */
const val CONFIG = """{"api_key": "$API_KEY", "assistant_id": "$ASSISTANT_ID"}"""

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Goes through the content resolver, so the rows reach DatabaseProvider.insert the way the app's
 * own writes do.
 */
fun insert(uri: Uri, vararg values: Pair<String, Any?>) {
    app.contentResolver.insert(uri, contentValuesOf(*values))
}

/**
 * Starts the Assistants API stand-in, loads the config into the product variable, and signs in
 * Ada with three practice answers (two correct); Bob's answer must not count for her.
 */
fun loadAssistantData(config: String = CONFIG) {
    AssistantsApiServer.start(API_KEY, ASSISTANT_ID)
    insert(DatabaseContract.ProductVars.CONTENT_URI, "name" to "assistant_config", "value" to config)
    insert(DatabaseContract.Users.CONTENT_URI, "_id" to 7, "first_name" to "Ada")
    insert(DatabaseContract.Users.CONTENT_URI, "_id" to 8, "first_name" to "Bob")
    // Row i gets flashcard_id 100 + i and a created time 1 ms later than the previous row. Rows 0
    // to 2 are Ada's (correct, wrong, correct), and row 3 is Bob's.
    listOf(7 to true, 7 to false, 7 to true, 8 to true).forEachIndexed { i, (userId, correct) ->
        insert(DatabaseContract.FlashcardStates.CONTENT_URI, "user_id" to userId, "flashcard_id" to 100 + i, "category_id" to 5,
            "correct" to correct, "time_in_seconds" to 30, "mobile_created_at" to 1_700_000_000_000L + i)
    }
    // Ada, id 7, is the active user, so the expected replies count her 3 answers and her 2 correct
    // ones.
    UserHelper.setActiveUser(app, 7)
}

/**
 * Reads the thread id stored for a thread UUID, or null when none is stored.
 */
fun threadId(threadUUID: String): String? =
    PreferenceManager.getDefaultSharedPreferences(app).getString("shared_prefs_assistant_thread_id_$threadUUID", null)

/**
 * Idles the main looper until the condition holds: answers arrive from background threads.
 */
fun awaitMain(condition: () -> Boolean) {
    // Waits up to 20 seconds, checking every 20 ms.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idling runs whatever the background threads posted to the main looper, such as a
        // finished answer.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException "timed out" after the deadline. The condition is checked
        // first, so it can still pass on the last round.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * setClass points the given intent at MainActivity, and setup takes the activity through create,
 * start and resume.
 */
fun openChat(intent: Intent = Intent()): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

/**
 * single() fails unless exactly one fragment is attached.
 */
val MainActivity.chatView: View get() = supportFragmentManager.fragments.single().requireView()

val MainActivity.chat: List<AssistantChatFragment.ChatContent>
    get() = (chatView.findViewById<RecyclerView>(R.id.recycler_view).adapter as AssistantChatFragment.ChatAdapter).chatList

fun MainActivity.ask(question: String) {
    chatView.findViewById<TextInputEditText>(R.id.question).setText(question)
    chatView.findViewById<View>(R.id.submit_question).performClick()
}

/**
 * The bound view of the chat's bubble at that position, after laying the list out.
 */
fun MainActivity.bubble(position: Int): View {
    val recyclerView = chatView.findViewById<RecyclerView>(R.id.recycler_view)
    // Measuring and laying out at a fixed size makes the RecyclerView bind its holders. A position
    // outside the laid-out area has no holder, and the !! then throws.
    recyclerView.measure(0, 0)
    recyclerView.layout(0, 0, 1000, 4000)
    return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Returns the messages logged under the Analytics tag, for example "ai_assistant_feedback_positive
 * {}".
 */
fun events(): List<String> = ShadowLog.getLogsForTag("Analytics").map { it.msg }

fun resetWorkManager() {
    // The executor runs each task on the calling thread, so enqueued work starts without a
    // background pool.
    val configuration = Configuration.Builder().setExecutor { it.run() }.build()
    // setDelegate makes WorkManager.getInstance return this instance.
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
}

/**
 * Statics outlive a test in the same process, so they are reset to keep a test from seeing another
 * test's config or server state.
 */
fun resetStatics() {
    Assistant.config = null
    ApptimizeHelper.assistantExperimentEnabled = true
    AssistantsApiServer.endStatus = "completed"
}
