/*
 * Reads the app's tables back through the content resolver and turns rows into a User, product
 * variable strings and the Assistant's question, category and topic objects. Every loader goes
 * through rows, which copies each row of a query into a ContentValues, so the loaders work on
 * plain lists and join them in memory rather than in SQL. Nothing is cached, so each call queries
 * again.
 */
package com.qualadex.android

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri
import com.qualadex.android.assistant.Assistant
import com.qualadex.android.model.User
import com.qualadex.android.provider.DatabaseContract

object AssetHelper {
    fun loadUser(context: Context, userId: Int?) : User? {
        // A null id returns null without querying.
        userId ?: return null
        // No matching row gives null; _id is the primary key, so at most one row matches.
        return rows(context, DatabaseContract.Users.CONTENT_URI, "_id = ?", arrayOf(userId.toString())).firstOrNull()?.let {
            User(it.getAsInteger("_id"), it.getAsString("first_name"))
        }
    }

    fun loadProductVar(context: Context, name: String, defaultValue: String?) : String? {
        // A missing row and a null value column both fall back to defaultValue.
        return rows(context, DatabaseContract.ProductVars.CONTENT_URI, "name = ?", arrayOf(name)).firstOrNull()?.getAsString("value") ?: defaultValue
    }

    /**
     * Every flashcard with its answers and the ids of the categories it is in.
     */
    fun loadQuestions(context: Context) : List<Assistant.Question> {
        // Answers and category links are each read once and grouped by flashcard_id, so each
        // question is built from a map lookup rather than one query per flashcard.
        val answers = rows(context, DatabaseContract.Answers.CONTENT_URI).groupBy { it.getAsInteger("flashcard_id") }
        val categoryIds = rows(context, DatabaseContract.FlashcardCategories.CONTENT_URI)
            .groupBy({ it.getAsInteger("flashcard_id") }, { it.getAsInteger("category_id") })
        return rows(context, DatabaseContract.Flashcards.CONTENT_URI).map { flashcard ->
            val id = flashcard.getAsInteger("_id")
            // A flashcard with no answers or no category links gets empty lists, not null.
            val questionAnswers = answers[id].orEmpty().map {
                Assistant.Answer(it.getAsInteger("_id"), it.getAsString("text"), it.getAsInteger("correct") != 0)
            }
            Assistant.Question(id, flashcard.getAsString("text"), flashcard.getAsString("rationale"), flashcard.getAsString("key_takeaway"),
                flashcard.getAsString("explanation"), ArrayList(questionAnswers), categoryIds[id].orEmpty())
        }
    }

    fun loadCategories(context: Context) : List<Assistant.Category> {
        // A null parent_id becomes 0 here, as it does in loadTopics.
        return rows(context, DatabaseContract.Categories.CONTENT_URI).map {
            Assistant.Category(it.getAsInteger("_id"), it.getAsInteger("parent_id") ?: 0, it.getAsString("name"))
        }
    }

    fun loadTopics(context: Context) : List<Assistant.Topic> {
        return rows(context, DatabaseContract.Topics.CONTENT_URI).map {
            Assistant.Topic(it.getAsInteger("_id"), it.getAsInteger("parent_id") ?: 0, it.getAsString("title"), it.getAsString("content"))
        }
    }

    private fun rows(context: Context, uri: Uri, selection: String? = null, selectionArgs: Array<String>? = null) : List<ContentValues> {
        val rows = ArrayList<ContentValues>()
        // A null cursor leaves the list empty, and use closes the cursor even when reading throws.
        context.contentResolver.query(uri, null, selection, selectionArgs, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) })
            }
        }
        return rows
    }
}
