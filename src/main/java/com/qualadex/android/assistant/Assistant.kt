/*
 * Sends a user's question to the OpenAI Assistants API and returns the reply text, with local
 * study history attached as extra run instructions. `initialize` decodes the shared `config` from
 * a product variable. `askQuestion` checks it and runs `askQuestionTask` in a coroutine. That task
 * reuses or creates a remote thread whose id is kept in default shared preferences under a
 * per-conversation UUID, posts the message, starts a run, polls until it completes and reads the
 * newest message. The same file writes question, category and topic data as JSON files and
 * schedules a delayed one-time worker, and its serializable classes strip HTML from their text
 * fields as they are built.
 */
package com.qualadex.android.assistant

import android.app.Activity
import android.content.Context
import android.text.Html
import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.qualadex.android.ApptimizeHelper
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.NotificationHelper
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.model.BaseAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.FlashcardState
import com.qualadex.android.network.NetworkClient
import com.qualadex.android.provider.DatabaseContract
import com.qualadex.android.provider.DatabaseContractHelper
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * All behaviour lives in the companion object and the nested data classes; the outer class has no
 * instance members.
 */
class Assistant {

    companion object {
        /**
         * Key prefix with the caller's thread UUID appended, so a UUID "abc" is stored under
         * "shared_prefs_assistant_thread_id_abc", one remote thread per UUID.
         */
        private const val sharedPrefsAssistantThreadId = "shared_prefs_assistant_thread_id_"
        private const val sharedPrefsAssistantSettings = "shared_prefs_assistant_settings"
        /**
         * Only used to decode Config, so keys in the product variable that Config lacks are
         * skipped instead of failing; the data classes encode with the default Json instead.
         */
        val json = Json {
            ignoreUnknownKeys = true
        }

        /**
         * Shared by every caller in the process: null until `initialize` decodes it successfully,
         * and then read by the availability checks, `askQuestionTask` and
         * `scheduleAssistantWorker`.
         */
        var config: Config? = null

        /**
         * Opening in MODE_PRIVATE replaces any earlier file of the same name. An IOException is
         * printed and swallowed, so callers get no sign that the write failed.
         */
        internal fun saveFileToInternalStorage(context: Context, fileName: String, content: String) {
            try {
                // Open the file output stream in private mode
                val fileOutputStream: FileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)

                // Write the content to the file
                fileOutputStream.write(content.toByteArray())

                // Close the stream
                fileOutputStream.close()

                Debug.v("File saved to internal storage")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * False while config is null, so nothing is scheduled before `initialize` has loaded a
         * config.
         */
        fun isNotificationAvailable() : Boolean {
            return config?.isNotificationValid() == true
        }

        /**
         * Asking needs only api_key and assistant_id; a null config counts as unavailable.
         */
        fun isAvailable() : Boolean {
            return config?.isValid() == true
        }

        /**
         * Defaults to true when the user has never changed the setting.
         */
        fun isAssistantSettingsEnabled(context: Context) : Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getBoolean(sharedPrefsAssistantSettings, true)
        }

        fun setAssistantSettingsEnabled(context: Context, isEnabled: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putBoolean(sharedPrefsAssistantSettings, isEnabled).apply()
        }

        /**
         * The callback gets either the answer or the generic something_went_wrong string. When
         * config is unusable it runs at once on the caller's thread; otherwise it runs on the main
         * thread after the network work.
         */
        fun askQuestion(context: Context, asset: BaseAsset?, question: String, threadUUID: String, callback: (String) -> Unit) {
            Debug.v("Assistant (asset: %s, question: %s)", asset, question)

            val isAvailable = isAvailable()
            if (!isAvailable) {
                Debug.v("Assistant is not available")
                val errorMessage = context.getString(R.string.something_went_wrong)
                callback.invoke(errorMessage)
                return
            }

            // GlobalScope ties the work to no lifecycle, so the request finishes and the callback
            // still fires after the calling screen is gone. The blocking network calls run on the
            // default dispatcher, off the main thread.
            GlobalScope.launch {

                // Perform coroutine task
                val response = askQuestionTask(context, asset, question, threadUUID)

                // Ensure UI updates are done on the main thread
                withContext(Dispatchers.Main) {
                    val content = response ?: context.getString(R.string.something_went_wrong)
                    callback.invoke(content)
                }
            }
        }

        /**
         * Formats in the device's default time zone with its UTC offset. For example, 0 on a device
         * set to UTC gives "1970-01-01T00:00:00.000Z".
         */
        fun convertTimestampToIso(timestamp: Long): String {
            val date = Date(timestamp)
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            format.timeZone = TimeZone.getDefault()
            return format.format(date)
        }

        /**
         * Null stays null. Double newlines become single ones before parsing. Html.fromHtml then
         * drops tags and decodes entities, so "<b>x</b> &amp; y" becomes "x & y".
         */
        fun cleanupContent(content: String?) : String? {
            return content?.replace("\n\n", "\n")
                ?.let {
                    Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT).toString()
                }
        }

        /**
         * Returns the first text part of the newest thread message, or null after any exception.
         * Every failure also forgets the stored thread id for this UUID, so the next question
         * starts a fresh thread.
         */
        suspend fun askQuestionTask(context: Context, asset: BaseAsset?, question: String, threadUUID: String): String? {
            Debug.v("Assistant (asset: %s, question: %s, threadUUID: %s)", asset, question, threadUUID)

            try {
                val startTime = System.currentTimeMillis()

                var userName: String? = null
                var userDataString: String? = null
                // With no loaded user, userName and userDataString both stay null, and the run's
                // additional_instructions becomes an empty string.
                val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
                if (user != null) {
                    userName = user.firstName
                    // An empty first name is turned into null so `listOfNotNull` drops it from the
                    // instructions.
                    userName = if (userName != null && userName.isNotEmpty()) {
                        "User's name is ${userName}."
                    } else {
                        null
                    }

                    val flashcardStates = ArrayList<FlashcardState>()

                    val columns: Array<String> = arrayOf("flashcard_states.flashcard_id",
                        "flashcard_states.category_id",
                        "flashcard_states.correct",
                        "flashcard_states.time_in_seconds",
                        "flashcard_states.mobile_created_at")

                    // Null selection and arguments ask for every state row of the user, and
                    // mobile_created_at is passed as the sort order.
                    var sql: String? = null
                    var params: Array<String>? = null

                    // Query the states of the user in question
                    val uri = DatabaseContractHelper.addOverrideUserId(DatabaseContract.FlashcardStates.CONTENT_URI, user.id.toString())

                    val cursor = context.contentResolver.query(uri, columns, sql, params, "flashcard_states.mobile_created_at")

                    cursor?.use {
                        while (it.moveToNext()) {
                            val flashcardState = FlashcardState(it)
                            flashcardStates.add(flashcardState)
                        }
                    }

                    Debug.v("flashcardStates size: %d", flashcardStates.size)
                    if (flashcardStates.size > 0) {
                        // Each state becomes one entry, for example "f_id: 12, c_id: 3, c: true,
                        // ts: 8, date: …", and entries are joined with "; ". The whole history is
                        // sent with every question, so the text grows with each answered card.
                        userDataString = "User's current / local time is ${convertTimestampToIso(System.currentTimeMillis())} User has completed / answered the following practice questions below where 'f_id' is the question id, 'c_id' is the category id, 'c' is whether the question was answered correctly, 'ts' is the time in seconds it took the use to answer the question and 'date' is when the user answered / completed the practice question. Here is the data: ${flashcardStates.joinToString(separator = "; ") {
                            "f_id: ${it.flashcardId}, c_id: ${it.categoryId}, c: ${it.correct}, ts: ${it.timeInSeconds}, date: ${convertTimestampToIso(it.mobileCreatedAt)}"
                        }} "
                    } else {
                        userDataString = "User has not completed / answered any practice questions yet."
                    }
                }

                // The timing only feeds the log line below.
                val endTime = System.currentTimeMillis()
                val elapsedTime = endTime - startTime
                Debug.v("time: %s, userDataString: %s", elapsedTime, userDataString)

                // create assistant config variable
                val config = config!!

                // create thread
                var threadId = PreferenceManager.getDefaultSharedPreferences(context).getString(sharedPrefsAssistantThreadId + threadUUID, null)
                // The first question for a UUID creates a thread and stores its id. Later
                // questions with the same UUID post into that thread and keep the conversation.
                if (threadId == null) {
                    val threadResponse = NetworkClient.Builder(context)
                        .url("https://api.openai.com/v1/threads")
                        .method(NetworkClient.Method.POST)
                        .header("Authorization", "Bearer ${config.api_key}")
                        .header("Content-Type", "application/json")
                        .header("OpenAI-Beta", "assistants=v2")
                        .buildAndRunSynchronously()
                    Debug.v("response: %s", threadResponse)
                    val responseJson = threadResponse.content?.let { jsonString ->
                        Json.parseToJsonElement(jsonString)
                    }
                    threadId = responseJson?.jsonObject?.get("id")?.jsonPrimitive?.content
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(sharedPrefsAssistantThreadId + threadUUID, threadId).apply()
                }
                Debug.v("threadId: $threadId")

                // create message
                var userPrompt = ""
                // Only flashcard assets get this framing text. For any other asset the prompt is
                // empty, and the content is the question with one leading space.
                if (asset is FlashcardAsset) {
                    userPrompt = "User is currently answering the following practice question f_id: ${asset.id}. Asking the user whether they need any assistance with this particular practice question. The user responded with the following: "
                }
                val messageResponse = NetworkClient.Builder(context)
                    .url("https://api.openai.com/v1/threads/${threadId}/messages")
                    .method(NetworkClient.Method.POST)
                    .header("Authorization", "Bearer ${config.api_key}")
                    .header("Content-Type", "application/json")
                    .header("OpenAI-Beta", "assistants=v2")
                    .requestBody("""{
      "role": "user",
      "content": ${JsonPrimitive("$userPrompt $question")}
    }""")
                    .buildAndRunSynchronously()
                Debug.v("messageResponse: %s", messageResponse)

                // run assistant
                val runResponse = NetworkClient.Builder(context)
                    .url("https://api.openai.com/v1/threads/${threadId}/runs")
                    .method(NetworkClient.Method.POST)
                    .header("Authorization", "Bearer ${config.api_key}")
                    .header("Content-Type", "application/json")
                    .header("OpenAI-Beta", "assistants=v2")
                    .requestBody("""{
    "assistant_id": "${config.assistant_id}",
    "additional_instructions": ${JsonPrimitive(listOfNotNull(userName, userDataString).joinToString(" "))}
  }""")
                    .buildAndRunSynchronously()
                Debug.v("runResponse: %s", runResponse)
                val runResponseJson = runResponse.content?.let { jsonString ->
                    Json.parseToJsonElement(jsonString)
                }
                // The run id is needed to poll this run's status below.
                val runId = runResponseJson?.jsonObject?.get("id")?.jsonPrimitive?.content
                Debug.v("runId: %s", runId)

                // wait until run is finished
                do {
                    // Polls once a second, and the first check comes a second after the run is
                    // created. Only "completed" ends the loop; a run that ended any other way and a
                    // non-200 reply throw, and any other status keeps polling.
                    delay(1_000)
                    val runRetrieveResponse = NetworkClient.Builder(context)
                        .url("https://api.openai.com/v1/threads/${threadId}/runs/${runId}")
                        .method(NetworkClient.Method.GET)
                        .header("Authorization", "Bearer ${config.api_key}")
                        .header("OpenAI-Beta", "assistants=v2")
                        .buildAndRunSynchronously()
                    Debug.v("runRetrieveResponse status %s, response: %s", runRetrieveResponse.status, runRetrieveResponse.content)
                    // Any status other than 200 ends polling with an exception, and the catch then
                    // clears the thread id.
                    if (runRetrieveResponse.status == 200) {
                        val retrieveResponseJson = runRetrieveResponse.content?.let { jsonString ->
                            Json.parseToJsonElement(jsonString)
                        }
                        val status = retrieveResponseJson?.jsonObject?.get("status")?.jsonPrimitive?.content
                        Debug.v("status: %s", status)

                        // Only a completed run has an answer to fetch; the newest message of any
                        // other run is the user's own question.
                        if (status == "completed") {
                            break
                        } else if (status in listOf("failed", "cancelled", "expired", "incomplete", "requires_action")) {
                            Debug.v("Run ended: %s", status)
                            throw Exception("Run ended: $status")
                        }
                    } else {
                        Debug.v("Not a valid response")
                        throw Exception("Not a valid response")
                    }
                } while (true)

                // retrieve messages
                val messagesResponse = NetworkClient.Builder(context)
                    .url("https://api.openai.com/v1/threads/${threadId}/messages")
                    .method(NetworkClient.Method.GET)
                    .header("Authorization", "Bearer ${config.api_key}")
                    .header("Content-Type", "application/json")
                    .header("OpenAI-Beta", "assistants=v2")
                    .buildAndRunSynchronously()
                Debug.v("messagesResponse: %s", messagesResponse)
                val messagesResponseJson = messagesResponse.content?.let { jsonString ->
                    Json.parseToJsonElement(jsonString)
                }
                // Follows data[0].content[0].text.value. A missing key or a first content part
                // that is not text yields null instead of an answer.
                val responseText = messagesResponseJson
                    ?.jsonObject?.get("data")?.jsonArray
                    ?.get(0)?.jsonObject
                    ?.get("content")?.jsonArray
                    ?.get(0)?.jsonObject
                    ?.get("text")?.jsonObject
                    ?.get("value")?.jsonPrimitive?.content
                Debug.v("responseText: %s", responseText)

                return responseText
            } catch (e: Exception) {
                Debug.v("Error: " + e)
                clearUUID(context, threadUUID)
            }

            return null
        }

        /**
         * Only the local mapping is removed; nothing is sent to the remote thread.
         */
        fun clearUUID(context: Context, threadUUID: String) {
            Debug.v("threadUUID: %s", threadUUID)
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(sharedPrefsAssistantThreadId + threadUUID).apply()
        }

        /**
         * Writes the study content as questions.json, categories.json and topics.json to internal
         * storage, off the caller's thread.
         */
        fun createDataFile(activity: Activity) {
            // The three loads and writes run one after another on a background coroutine that
            // keeps the activity referenced until it finishes. Topics with a repeated t_id are
            // dropped by `TopicsData.add`; questions and categories are kept as loaded.
            GlobalScope.launch {
                val questionsData = QuestionsData()
                AssetHelper.loadQuestions(activity).forEach { questionsData.add(it) }
                val categoriesData = CategoriesData()
                AssetHelper.loadCategories(activity).forEach { categoriesData.add(it) }
                val topicsData = TopicsData()
                AssetHelper.loadTopics(activity).forEach { topicsData.add(it) }

                saveFileToInternalStorage(activity, "questions.json", questionsData.toString())
                saveFileToInternalStorage(activity, "categories.json", categoriesData.toString())
                saveFileToInternalStorage(activity, "topics.json", topicsData.toString())
            }
        }

        /**
         * Must run before `askQuestion` or the worker scheduling can see a config. If the feature
         * flag is off, the config is left as it was. A decode failure is logged and also leaves
         * the earlier config in place.
         */
        fun initialize(context: Context) {
            Debug.v()
            val isAvailable = ApptimizeHelper.isAssistantEnabled(context)
            if (!isAvailable) {
                Debug.v("Assistant is not enabled in AB test")
                return
            }
            val assistantConfigJson = AssetHelper.loadProductVar(context, context.getString(R.string.assistant_config), null)
            Debug.v("Assistant config: %s", assistantConfigJson)
            if (assistantConfigJson != null) {
                try {
                    config = json.decodeFromString<Config>(assistantConfigJson)
                } catch (e: Exception) {
                    Debug.v("Json Error: %s", e)
                }
            }
        }

        /**
         * Each guard returns without touching work already queued. Scheduling happens only when
         * the flag is on, the notification channel is enabled and the notification config is
         * complete.
         */
        fun scheduleAssistantWorker(applicationContext: Context) {
            Debug.v()

            val isAvailable = ApptimizeHelper.isAssistantEnabled(applicationContext)
            if (!isAvailable) {
                Debug.v("Assistant is not enabled in AB test")
                return
            }

            val areNotificationsEnabled = NotificationHelper.isAssistantChannelEnabled(applicationContext)
            if (!areNotificationsEnabled) {
                Debug.v("Assistant notifications are not enabled")
                return
            }

            val isNotificationConfigAvailable = isNotificationAvailable()
            if (!isNotificationConfigAvailable) {
                Debug.v("Assistant notification config is not setup")
                return
            }

            // create work request for worker
            val delayInHours = config?.notification_delay_hours
            if (delayInHours == null || delayInHours <= 0) {
                return
            }
            // For example, a delay of 24 hours becomes 86,400,000 ms.
            val delayInMilliSeconds = TimeUnit.HOURS.toMillis(delayInHours.toLong())
            val assistantWorkRequest = OneTimeWorkRequest.Builder(AssistantWorker::class.java)
                .setInitialDelay(delayInMilliSeconds, TimeUnit.MILLISECONDS)
                .build()

            // trigger worker
            WorkManager.getInstance(applicationContext).enqueueUniqueWork("AssistantWorker", ExistingWorkPolicy.REPLACE, assistantWorkRequest)
            Debug.v("AssistantWorker scheduled")
        }
    }

    /**
     * The default Json leaves out properties equal to their defaults, so an empty instance encodes
     * as "{}" rather than with an empty questions array.
     */
    @Serializable
    data class QuestionsData(
        var questions: ArrayList<Question> = arrayListOf()
    ) {
        override fun toString() : String {
            return Json.encodeToString(this)
        }

        fun add(question: Question) {
            questions.add(question)
        }
    }

    /**
     * Encodes as {"categories":[...]}. Entries are appended in load order with no duplicate check.
     */
    @Serializable
    data class CategoriesData(
        var categories: ArrayList<Category> = arrayListOf()
    ) {
        override fun toString() : String {
            return Json.encodeToString(this)
        }

        fun add(category: Category) {
            categories.add(category)
        }
    }

    /**
     * Every field is nullable with a null default, so a product variable missing any key still
     * decodes. The validity checks below decide what can run.
     */
    @Serializable
    data class Config(
        val api_key: String? = null,
        val assistant_id: String? = null,
        val notification_title: String? = null,
        val notification_text: String? = null,
        val notification_prompt: String? = null,
        val notification_delay_hours: Int? = null
    ) {
        /**
         * All three texts must be non-empty and the delay positive. A config whose delay is 0 or
         * absent fails here even when every text is present.
         */
        fun isNotificationValid() : Boolean {
            if (listOf(notification_title, notification_text, notification_prompt).any { it.isNullOrEmpty() }) {
                return false
            }
            return notification_delay_hours != null && notification_delay_hours > 0
        }

        /**
         * Notification fields play no part here; a config with only api_key and assistant_id set
         * is enough to ask questions.
         */
        fun isValid() : Boolean {
            return listOf(api_key, assistant_id).all { !it.isNullOrEmpty() }
        }
    }

    /**
     * The name is cleaned in `init`, so each Category holds plain text from the moment it is
     * built.
     */
    @Serializable
    data class Category(
        val c_id: Int,
        val c_p_id: Int,
        var c_n: String?
    ) {
        init {
            c_n = cleanupContent(c_n)
        }

        override fun toString() : String {
            return Json.encodeToString(this)
        }
    }

    /**
     * All four text fields are cleaned on construction. f_kt, f_et and an empty f_c_ids match
     * their defaults and are left out of the encoded JSON.
     */
    @Serializable
    data class Question(
        var f_id: Int,
        var f_t: String?,
        var f_r: String?,
        var f_kt: String? = null,
        var f_et: String? = null,
        val f_as: ArrayList<Answer>,
        val f_c_ids: List<Int> = arrayListOf() // Empty list as default
    ) {
        init {
            f_t = cleanupContent(f_t)
            f_r = cleanupContent(f_r)
            f_kt = cleanupContent(f_kt)
            f_et = cleanupContent(f_et)
        }

        override fun toString() : String {
            return Json.encodeToString(this)
        }
    }

    /**
     * a_t is cleaned on construction, and a_c is carried through unchanged.
     */
    @Serializable
    data class Answer(
        var a_id: Int,
        var a_t: String?,
        val a_c: Boolean
    ) {
        init {
            a_t = cleanupContent(a_t)
        }

        override fun toString() : String {
            return Json.encodeToString(this)
        }
    }

    @Serializable
    data class TopicsData(
        var topics: ArrayList<Topic> = arrayListOf()
    ) {
        override fun toString() : String {
            return Json.encodeToString(this)
        }

        /**
         * Matching is by t_id alone, so the first topic with a given id wins and later ones are
         * logged and ignored. Each add scans the whole list.
         */
        fun add(topic: Topic) {
            val existingTopic = topics.find { it.t_id == topic.t_id }

            // Ensure topic doesn't already exist
            if (existingTopic != null) {
                Debug.v("Topic already exists: %d", topic.t_id)
                return
            }

            topics.add(topic)
            Debug.v("Topic added successfully: %d", topic.t_id)
        }
    }

    /**
     * Both text fields are cleaned on construction, like the other content classes.
     */
    @Serializable
    data class Topic(
        val t_id: Int,
        val t_p_id: Int,
        var t_t: String?,
        var t_c: String?
    ) {
        init {
            t_t = cleanupContent(t_t)
            t_c = cleanupContent(t_c)
        }

        override fun toString() : String {
            return Json.encodeToString(this)
        }
    }
}
