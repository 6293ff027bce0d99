/*
 * Builds one content uri per table under the provider's authority.
 */
package com.qualadex.android.provider

import android.net.Uri

/**
 * The content uris of the app's tables; the last path segment names the table.
 */
object DatabaseContract {
    const val AUTHORITY = "com.qualadex.android.provider"

    private fun contentUri(table: String): Uri = Uri.parse("content://$AUTHORITY/$table")

    object Users { val CONTENT_URI = contentUri("users") }
    object ProductVars { val CONTENT_URI = contentUri("product_vars") }
    object FlashcardStates { val CONTENT_URI = contentUri("flashcard_states") }
    object Flashcards { val CONTENT_URI = contentUri("flashcards") }
    object Answers { val CONTENT_URI = contentUri("answers") }
    object FlashcardCategories { val CONTENT_URI = contentUri("flashcard_categories") }
    object Categories { val CONTENT_URI = contentUri("categories") }
    object Topics { val CONTENT_URI = contentUri("topics") }
}
