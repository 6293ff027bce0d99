/*
 * Drives the assistant under Robolectric through its configuration, settings toggle, question
 * answering, failure paths, text and time helpers, JSON export and daily-summary scheduling.
 * Configuration comes from assistant_config rows in the ProductVars provider and is taken only
 * while the experiment flag is on. Expected answers follow the canned reply of
 * AssistantsApiServer. Tests set shared singletons such as Assistant.config, the experiment flag
 * and endStatus directly, and setUp runs resetStatics before each one.
 */
package com.qualadex.android.assistant

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.qualadex.android.API_KEY
import com.qualadex.android.ASSISTANT_ID
import com.qualadex.android.ApptimizeHelper
import com.qualadex.android.R
import com.qualadex.android.app
import com.qualadex.android.awaitMain
import com.qualadex.android.insert
import com.qualadex.android.loadAssistantData
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.network.AssistantsApiServer
import com.qualadex.android.provider.DatabaseContract
import com.qualadex.android.resetStatics
import com.qualadex.android.resetWorkManager
import com.qualadex.android.threadId
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @Before
    fun setUp() = resetStatics()

    @Test
    fun initializeTakesConfigOnlyWithFlagOnAndValidJson() {
        // The extra key does not block parsing; the later equality with Config("k", "a") shows it
        // is dropped.
        insert(DatabaseContract.ProductVars.CONTENT_URI, "name" to "assistant_config", "value" to """{"api_key": "k", "assistant_id": "a", "extra": 1}""")
        // With the flag off, initialize leaves config null although a valid row exists.
        ApptimizeHelper.assistantExperimentEnabled = false
        Assistant.initialize(app)
        assertNull(Assistant.config)

        ApptimizeHelper.assistantExperimentEnabled = true
        Assistant.initialize(app)
        val config = Assistant.config!!
        assertEquals(Assistant.Config("k", "a"), config)
        assertTrue(Assistant.isAvailable())

        // After a row with unparseable JSON, initialize keeps the very same config instance
        // instead of clearing or replacing it.
        insert(DatabaseContract.ProductVars.CONTENT_URI, "name" to "assistant_config", "value" to "{not json")
        Assistant.initialize(app)
        assertSame(config, Assistant.config)
    }

    @Test
    fun assistantSettingDefaultsOn() {
        assertTrue(Assistant.isAssistantSettingsEnabled(app))
        Assistant.setAssistantSettingsEnabled(app, false)
        assertFalse(Assistant.isAssistantSettingsEnabled(app))
    }

    @Test
    fun answersFromTheUsersPracticeOnOneThread() {
        loadAssistantData()
        Assistant.initialize(app)
        var answer: String? = null
        // The expected text follows AssistantsApiServer.answer: "Ada" comes from "User's name is
        // Ada." in the run instructions, 3 from three "f_id: " entries and 2 from two "c: true"
        // entries, so the instructions must list the practice history in that form.
        Assistant.askQuestion(app, null, "How am I doing?", "uuid-1") { answer = it }
        // Here the callback fires later, so the test waits until it has set the answer.
        awaitMain { answer != null }
        assertEquals("Hi Ada! You asked: How am I doing? You have answered 3 practice questions, 2 of them correctly.", answer)
        val threadId = threadId("uuid-1")!!

        // The server echoes the trimmed question, so these checks show the sent message carries
        // the flashcard reference and a fixed lead-in before the user's text, double space
        // included.
        answer = runBlocking { Assistant.askQuestionTask(app, FlashcardAsset(42), "Explain it", "uuid-1") }
        assertTrue(answer!!, answer!!.contains("practice question f_id: 42. "))
        assertTrue(answer!!, answer!!.contains("The user responded with the following:  Explain it"))
        // The same uuid reuses the thread made for the first question.
        assertEquals(threadId, threadId("uuid-1"))
    }

    @Test
    fun failuresAnswerSomethingWentWrong() {
        var answer: String? = null
        Assistant.askQuestion(app, null, "Hi", "uuid-2") { answer = it }
        // With no config the callback has already run when askQuestion returns, so no wait is
        // needed.
        assertEquals(app.getString(R.string.something_went_wrong), answer)

        // The server does not know this assistant id, so run creation gets a 404; askQuestionTask
        // then returns null and no thread id is kept for the uuid.
        loadAssistantData("""{"api_key": "test-key", "assistant_id": "asst_unknown"}""")
        Assistant.initialize(app)
        assertNull(runBlocking { Assistant.askQuestionTask(app, null, "Hi", "uuid-2") })
        assertNull(threadId("uuid-2"))

        // a run that fails or ends unanswered gives no answer, and the question is not echoed
        Assistant.config = Assistant.Config(API_KEY, ASSISTANT_ID)
        // Both statuses run on the same uuid, and each ends in something_went_wrong through the
        // callback.
        for (status in listOf("failed", "expired")) {
            AssistantsApiServer.endStatus = status
            answer = null
            Assistant.askQuestion(app, null, "Hi", "uuid-2") { answer = it }
            awaitMain { answer != null }
            assertEquals(app.getString(R.string.something_went_wrong), answer)
        }
    }

    @Test
    fun rules() {
        assertNull(Assistant.cleanupContent(null))
        // Tags are stripped and entities decoded: "&lt;" becomes "<", "&amp;" becomes "&" and
        // "<b>bold</b>" becomes "bold".
        assertEquals("x < y & z bold", Assistant.cleanupContent("x &lt; y &amp; z <b>bold</b>"))

        val timeZone = TimeZone.getDefault()
        // Epoch 0 in GMT+02:00 is 02:00 local time, so the result is local time with milliseconds
        // and the zone offset; the default zone is restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        assertEquals("1970-01-01T02:00:00.000+02:00", Assistant.convertTimestampToIso(0))
        TimeZone.setDefault(timeZone)

        // A config is valid only with a non-empty key and id; notification validity fails on an
        // empty fourth argument or a last value of 0.
        assertTrue(Assistant.Config("k", "a").isValid())
        assertFalse(Assistant.Config("k", "").isValid())
        assertTrue(Assistant.Config(null, null, "t", "x", "p", 1).isNotificationValid())
        assertFalse(Assistant.Config(null, null, "t", "", "p", 1).isNotificationValid())
        assertFalse(Assistant.Config(null, null, "t", "x", "p", 0).isNotificationValid())

        val topics = Assistant.TopicsData()
        // A second topic with an already added id is dropped and the first kept, so "again" never
        // appears.
        topics.add(Assistant.Topic(1, 0, "first", null))
        topics.add(Assistant.Topic(1, 0, "again", null))
        topics.add(Assistant.Topic(2, 1, "second", null))
        assertEquals(listOf("first", "second"), topics.topics.map { it.t_t })
    }

    @Test
    fun createDataFileWritesCleanedJson() {
        insert(DatabaseContract.Flashcards.CONTENT_URI, "_id" to 1, "text" to "What is <b>2+2</b>?", "rationale" to "Sum")
        insert(DatabaseContract.Answers.CONTENT_URI, "_id" to 10, "flashcard_id" to 1, "text" to "4", "correct" to true)
        insert(DatabaseContract.Answers.CONTENT_URI, "_id" to 11, "flashcard_id" to 1, "text" to "5", "correct" to false)
        insert(DatabaseContract.FlashcardCategories.CONTENT_URI, "flashcard_id" to 1, "category_id" to 3)
        insert(DatabaseContract.Categories.CONTENT_URI, "_id" to 3, "parent_id" to 0, "name" to "Maths &amp; logic")
        insert(DatabaseContract.Topics.CONTENT_URI, "_id" to 4, "parent_id" to 3, "title" to "Sums", "content" to "<i>Add</i>")

        Assistant.createDataFile(org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get())
        val topics = File(app.filesDir, "topics.json")
        // All three files are read once topics.json exists, so the test relies on it being written
        // last.
        awaitMain { topics.exists() }

        // Tags are stripped from f_t and t_c, the entity in c_n is decoded, answers nest under
        // their flashcard, and FlashcardCategories rows become f_c_ids.
        assertEquals("""{"questions":[{"f_id":1,"f_t":"What is 2+2?","f_r":"Sum",""" +
            """"f_as":[{"a_id":10,"a_t":"4","a_c":true},{"a_id":11,"a_t":"5","a_c":false}],"f_c_ids":[3]}]}""",
            File(app.filesDir, "questions.json").readText())
        assertEquals("""{"categories":[{"c_id":3,"c_p_id":0,"c_n":"Maths & logic"}]}""", File(app.filesDir, "categories.json").readText())
        assertEquals("""{"topics":[{"t_id":4,"t_p_id":3,"t_t":"Sums","t_c":"Add"}]}""", topics.readText())
    }

    @Test
    fun schedulesDailySummaryOnlyWhenAllowed() {
        resetWorkManager()
        fun scheduled() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AssistantWorker").get().filter { it.state == WorkInfo.State.ENQUEUED }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Assistant.config = Assistant.Config("k", "a", "Title", "Text", "Prompt", 24)

        // Each of the next three calls lacks one condition (experiment flag, notification
        // permission or prompt), and none may enqueue work.
        ApptimizeHelper.assistantExperimentEnabled = false
        Assistant.scheduleAssistantWorker(app)
        ApptimizeHelper.assistantExperimentEnabled = true
        notifications.setNotificationsEnabled(false)
        Assistant.scheduleAssistantWorker(app)
        notifications.setNotificationsEnabled(true)
        Assistant.config = Assistant.Config("k", "a", "Title", "Text", null, 24)
        Assistant.scheduleAssistantWorker(app)
        assertEquals(0, scheduled().size)

        Assistant.config = Assistant.Config("k", "a", "Title", "Text", "Prompt", 24)
        Assistant.scheduleAssistantWorker(app)
        // With every condition met exactly one item is enqueued; single() fails on none or
        // several.
        val workSpec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(scheduled().single().id.toString())
        assertEquals(AssistantWorker::class.java.name, workSpec!!.workerClassName)
        // The config's last value 24 is read as hours: 24 × 3,600,000 ms gives an initial delay of
        // 86,400,000 ms.
        assertEquals(24 * 3_600_000L, workSpec.initialDelay)
    }
}
