/*
 * Maps the current row of a flashcard_states cursor to fields, so the caller must move the cursor
 * onto a row first.
 */
package com.qualadex.android.model

import android.database.Cursor

/**
 * One answered practice question, read from a flashcard_states row.
 */
class FlashcardState(cursor: Cursor) {
    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the query's projection lacks the
     * column.
     */
    val flashcardId = cursor.getInt(cursor.getColumnIndexOrThrow("flashcard_id"))
    val categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"))
    /**
     * Any nonzero value counts as correct.
     */
    val correct = cursor.getInt(cursor.getColumnIndexOrThrow("correct")) != 0
    val timeInSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("time_in_seconds"))
    // milliseconds since the epoch
    val mobileCreatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("mobile_created_at"))
}
