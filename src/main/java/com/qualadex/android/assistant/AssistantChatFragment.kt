/*
 * Runs a chat screen where the user asks questions of an assistant and sees the answers. A
 * submitted question goes through submitText, which adds the user's bubble plus a processing
 * placeholder and then calls Assistant.askQuestion; the callback sends the answer back through
 * submitText, which fills in the placeholder. The fragment owns chatList and passes it to
 * ChatAdapter.updateContent after every change; the adapter keeps its own copy and picks the
 * notify call by comparing sizes. Assistant answers are shown as HTML in a WebView and user text
 * in a plain TextView. All questions from one screen share a single thread UUID, which is cleared
 * when the fragment is destroyed.
 */
package com.qualadex.android.assistant

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.qualadex.android.Debug
import com.qualadex.android.NotificationHelper
import com.qualadex.android.R
import com.qualadex.android.Utils
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.fragment.BaseFragment
import com.qualadex.android.model.BaseAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.NavigationItemAsset
import java.util.UUID

class AssistantChatFragment: BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var questionInput: TextInputEditText
    private lateinit var submitButton: ImageView
    /**
     * The fragment's list of messages. The adapter only ever receives a copy of this list through
     * updateContent.
     */
    private val chatList: ArrayList<ChatContent> = arrayListOf()
    /**
     * Starts as a fresh random value but is replaced in onViewCreated when the extras carry
     * EXTRA_THREAD_UUID. Every askQuestion call uses it, so all questions asked on this screen
     * belong to one thread.
     */
    private var randomThreadUUID: String = UUID.randomUUID().toString()

    /**
     * This is read from the extras bundle on every access and is null when no asset was supplied.
     * When it is a FlashcardAsset, the intro text changes. Its id and type are added to the
     * analytics for each question.
     */
    private val contextAsset: BaseAsset?
        get() = navigationItemAsset.extraBundle.getParcelable("key_extra_bundle_asset")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mainView = inflater.inflate(R.layout.fragment_assistant_chat, container, false)
        mainView?.let {
            this.setMainView(it)
        }
        return mainView
    }

    override fun onDestroy() {
        super.onDestroy()
        Debug.v()
        // This clears whichever UUID is current at that point, which may be the one taken from the
        // extras rather than the random one.
        Assistant.clearUUID(activityContext, randomThreadUUID)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debug.v()

        // Setup chat adapter
        chatAdapter = ChatAdapter()
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = chatAdapter

        // Submit shiz
        questionInput = view.findViewById(R.id.question)
        submitButton = view.findViewById(R.id.submit_question)
        submitButton.setOnClickListener {
            Debug.v()
            questionInput.clearFocus()

            // Only a zero-length input is skipped. Whitespace such as "  " has length 2 and is
            // still sent.
            questionInput.text?.let { editable ->
                if (editable.isNotEmpty()) {
                    submitText(editable.toString(), TYPE_USER)
                    questionInput.setText(R.string.empty_value)

                    val eventProperties = hashMapOf(
                        getString(R.string.property_value) to editable.toString()
                    )

                    contextAsset?.let {
                        eventProperties[getString(R.string.property_asset_id)] = it.id.toString()

                        it.type?.let { type ->
                            eventProperties.put(getString(R.string.property_asset_type), type)
                        }
                    }

                    Analytics.trackEvent(getString(R.string.event_ai_assistant_asked_question), eventProperties)
                }
            }
        }
        // Focus changes drive the keyboard, so the clearFocus calls on submit and at the end of
        // setup both hide it.
        questionInput.setOnFocusChangeListener { v, hasFocus ->
            v?.let {
                if (hasFocus) {
                    Utils.showKeyboard(activityContext, v)
                } else {
                    Utils.hideKeyboard(activityContext, v)
                }
            }
        }

        // Setup intro extras from bundle
        val uuid = navigationItemAsset.extraBundle.getString(EXTRA_THREAD_UUID)
        // This must happen before any question is asked, so that the intro and every later
        // question use the same thread.
        uuid?.let {
            randomThreadUUID = uuid
        }

        // When a message is present, the feedback and notification-settings header is shown and
        // that message is used as the intro text.
        val notificationMessage = navigationItemAsset.extraBundle.getString(EXTRA_MESSAGE)
        notificationMessage?.let {
            val header = view.findViewById<View>(R.id.header)
            header.visibility = View.VISIBLE

            // make the text underlined and wire up
            val headerTextView = header.findViewById<TextView>(R.id.header_turn_off_notifications)
            val content = SpannableString(headerTextView.text)
            // The underline covers the whole existing label, from 0 to its full length.
            content.setSpan(UnderlineSpan(), 0, headerTextView.text.length, 0)
            headerTextView.text = content

            headerTextView.setOnClickListener {
                // The cast means this click handler requires activityContext to be an Activity.
                NotificationHelper.startNotificationsRequest(activityContext as Activity, NotificationHelper.CHANNEL_ASSISTANT)
                Analytics.trackEvent(getString(R.string.event_ai_assistant_opened_notification_settings))
            }

            header.findViewById<ImageView>(R.id.header_helpful_no).setOnClickListener {
                Analytics.trackEvent(getString(R.string.event_ai_assistant_feedback_negative))
                Toast.makeText(activityContext, getString(R.string.assistant_thank_you_for_your_feedback), Toast.LENGTH_SHORT).show()
            }

            header.findViewById<ImageView>(R.id.header_helpful_yes).setOnClickListener {
                Analytics.trackEvent(getString(R.string.event_ai_assistant_feedback_positive))
                Toast.makeText(activityContext, getString(R.string.assistant_thank_you_for_your_feedback), Toast.LENGTH_SHORT).show()
            }

            Analytics.trackEvent(getString(R.string.event_ai_assistant_viewed_daily_summary))
        }

        // A flashcard context takes priority over the notification message. Otherwise the message
        // is used if present, and the default intro if not.
        val intro = if (contextAsset is FlashcardAsset) {
            getString(R.string.assistant_intro_with_context)
        } else {
            notificationMessage ?: getString(R.string.assistant_intro)
        }
        // The list is still empty here, so the intro is always appended as the first item and
        // never fills in a placeholder.
        submitText(intro, TYPE_ASSISTANT)

        questionInput.clearFocus()
    }

    private fun submitText(text: String, type: Int) {
        Debug.v()

        when (type) {
            TYPE_ASSISTANT -> {
                Debug.v("Message from assistant")

                if (chatList.isEmpty()) {
                    Debug.v("chat is empty")
                    chatList.add(ChatContent(text, type))
                }
                else {
                    // Example: the intro is at index 0, the user's question at 1 and the
                    // placeholder at 2. The answer then overwrites index 2 in place instead of
                    // adding a fourth item. The list size stays the same, so the adapter refreshes
                    // only the last row.
                    if (chatList.size > 1 && chatList[chatList.size-1].processing) {
                        Debug.v("updating last processing message to actual text")
                        chatList[chatList.size-1].text = text
                        chatList[chatList.size-1].processing = false
                    }
                    else {
                        Debug.v("adding assistant message")
                        chatList.add(ChatContent(text, type))
                    }
                }

                chatAdapter.updateContent(chatList)
            }
            TYPE_USER -> {
                Debug.v("Message from user")
                chatList.add(ChatContent(text, type))
                // This placeholder has empty text and processing set to true, so the adapter shows
                // a progress bar in its row until the answer arrives.
                chatList.add(ChatContent("", TYPE_ASSISTANT, true))
                chatAdapter.updateContent(chatList)
                // Input stays disabled until the callback runs, which allows only one question to
                // be in flight at a time.
                updateSubmitButton(false)
                Assistant.askQuestion(
                    activityContext,
                    contextAsset,
                    text,
                    randomThreadUUID
                ) {
                    Debug.v("Assistant response received")
                    // The answer goes back through the assistant branch, where it replaces the
                    // placeholder added above.
                    submitText(it, TYPE_ASSISTANT)
                    updateSubmitButton(true)
                }
            }
        }
    }

    private fun updateSubmitButton(enabled: Boolean) {
        submitButton.isEnabled = enabled
        // When disabled, the button and the field are dimmed to 30% opacity as well as being made
        // non-interactive.
        submitButton.alpha = if(enabled) 1.0f else 0.3f
        questionInput.isEnabled = enabled
        questionInput.alpha =  if(enabled) 1.0f else 0.3f
    }

    /**
     * text and processing are mutable so that the placeholder can be updated in place. The
     * adapter's ArrayList copy is shallow, so it holds the same objects.
     */
    data class ChatContent(var text: String, val type: Int, var processing: Boolean = false)

    class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        init {
            // Each item's id is its position, which getItemId returns below.
            setHasStableIds(true)
        }

        var chatList: ArrayList<ChatContent> = arrayListOf()

        override fun getItemCount(): Int {
            return chatList.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // The message type constants also serve as view types, and onCreateViewHolder uses
            // them to choose a layout.
            return chatList[position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            Debug.v()

            class WebClient : WebViewClient()

            when (chatList[position].type) {
                TYPE_ASSISTANT -> {
                    val assistantHolder = holder as ChatAssistantViewHolder

                    // The message text is inserted into the body as raw markup, so any HTML in an
                    // answer is rendered. The page includes a charting script and a transparent
                    // background so the bubble shows through.
                    var html = "<html><head><script src=\"https://cdn.jsdelivr.net/npm/chart.js\"></script>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>" +
                            "body {background: transparent; color: #475467; font-size: 15px; font-weight: 400;} " +
                            "a:link, a:visited, a:hover, a:active {color: #001C74;}" +
                            "</style></head><body>" +
                            "${chatList[position].text}</body></html>"

                    // remove any 【...】 segments from the text
                    val regex = Regex("【.*?】")

                    // The match is non-greedy, so each bracketed segment is removed separately.
                    // For example, "a【1】b【2】c" becomes "abc", instead of everything from the first
                    // 【 to the last 】 being removed.
                    html = regex.replace(html, "")

                    assistantHolder.webView.webViewClient = WebClient()
                    assistantHolder.webView.webChromeClient = WebChromeClient()
                    assistantHolder.webView.setBackgroundColor(Color.TRANSPARENT)
                    // JavaScript must be enabled for the included charting script to run.
                    assistantHolder.webView.settings.javaScriptEnabled = true
                    assistantHolder.webView.settings.domStorageEnabled = true
                    assistantHolder.webView.settings.loadWithOverviewMode = true
                    assistantHolder.webView.settings.useWideViewPort = true
                    // No base URL is given, so the page is loaded from the string itself.
                    assistantHolder.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)

                    // show the progress bar in place of the web view while the response is processing
                    if (chatList[position].processing) {
                        assistantHolder.progressBarView.visibility = View.VISIBLE
                        assistantHolder.webView.visibility = View.GONE
                    }
                    else {
                        assistantHolder.progressBarView.visibility = View.GONE
                        assistantHolder.webView.visibility = View.VISIBLE
                    }
                }
                TYPE_USER -> {
                    val userHolder = holder as ChatUserViewHolder
                    userHolder.textView.text = chatList[position].text
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            Debug.v()

            return when (viewType) {
                TYPE_ASSISTANT -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_chat_bubble_assistant, parent, false)
                    ChatAssistantViewHolder(itemView)
                }
                TYPE_USER -> {
                    val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_chat_bubble_user, parent, false)
                    ChatUserViewHolder(itemView)
                }
                else -> object : RecyclerView.ViewHolder(View(parent.context)) {}
            }
        }

        class ChatUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.chat_bubble_text)
        }

        class ChatAssistantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val webView: WebView = itemView.findViewById(R.id.chat_bubble_text)
            val progressBarView: ProgressBar = itemView.findViewById(R.id.progress_bar)
        }

        /**
         * New items are assumed to be added at the end, items are removed from the end, and an
         * unchanged size means the last item was edited.
         */
        fun updateContent(updatedChatList: ArrayList<ChatContent>) {
            // Manage notifications differently depending on if adds, removes, or updates occur
            val oldSize = this.chatList.size
            val newSize = updatedChatList.size

            // Apply content to data source; keep a copy so later changes to the caller's list are detected
            this.chatList = ArrayList(updatedChatList)

            // Example: an old size of 1 and a new size of 3 notify an insertion of 2 items
            // starting at position 1.
            if (oldSize < newSize) {
                notifyItemRangeInserted(oldSize, newSize - oldSize)
            } else if (oldSize > newSize) {
                notifyItemRangeRemoved(newSize, oldSize - newSize)
            } else {
                // This is the same-size case, which happens when the placeholder's text is
                // replaced by the assistant's answer.
                this.notifyItemChanged(newSize - 1)
            }
        }
    }

    companion object {
        const val TYPE_ASSISTANT = 0
        const val TYPE_USER = 1

        /**
         * These are keys read from navigationItemAsset.extraBundle: the text of the opening
         * message and the thread to continue.
         */
        const val EXTRA_MESSAGE = "extra_message"
        const val EXTRA_THREAD_UUID = "extra_thread_uuid"

        @JvmStatic
        fun newInstance(navigationItemAsset: NavigationItemAsset): Fragment {
            Debug.v()
            val fragment = AssistantChatFragment()

            val args = Bundle()
            // The navigation asset is put into the fragment's arguments under a fixed key; the
            // instance itself is created without any other setup.
            args.putParcelable("key_navigation_item_asset", navigationItemAsset)

            fragment.arguments = args
            return fragment
        }
    }
}
