/*
 * Runnable example under Robolectric. It seeds data, opens the chat, asks the questions given in
 * the questions property and prints the conversation.
 */
package com.qualadex.android

import android.webkit.WebView
import android.widget.TextView
import com.qualadex.android.assistant.AssistantChatFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: runs the app under Robolectric with the stand-ins, as a user would. It loads
 * a config, a user and her practice answers through the provider, opens the launcher activity,
 * asks each question of -Dquestions (separated by '|') in the chat, and prints the chat.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        loadAssistantData()
        val activity = openChat()
        // For example, -Dquestions="A|B" asks A and then B. Without the property, the single
        // default question is asked.
        for (question in System.getProperty("questions", "How am I doing?").split('|')) {
            val size = activity.chat.size
            activity.ask(question)
            // Each question adds the user's bubble and the answer's bubble, so the chat grows by
            // two. The wait ends when the last bubble stops processing.
            awaitMain { activity.chat.size == size + 2 && !activity.chat.last().processing }
        }
        activity.chat.indices.forEach { position ->
            val bubble = activity.bubble(position)
            // User bubbles are plain TextViews. Answers are HTML in a WebView, so their text comes
            // from the data last loaded into it, cut down to the body.
            if (activity.chat[position].type == AssistantChatFragment.TYPE_USER) {
                println("you:       ${(bubble as TextView).text}")
            } else {
                val html = shadowOf(bubble.findViewById<WebView>(R.id.chat_bubble_text)).lastLoadDataWithBaseURL.data
                println("assistant: ${html.substringAfter("<body>").substringBefore("</body>")}")
            }
        }
    }
}
