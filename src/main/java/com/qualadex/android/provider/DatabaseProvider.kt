/*
 * Content provider over one SQLite file, whose tables are created from SCHEMA on first open. Every
 * table is addressed by the uri's last path segment, so query and insert need no per-table code.
 * query can narrow the rows to one user through the override_user_id parameter, and insert
 * replaces any row that has the same key.
 */
package com.qualadex.android.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * The app's SQLite database. Synced data lands through insert; a row with the same key replaces
 * the old one.
 */
class DatabaseProvider : ContentProvider() {
    /**
     * Set in onCreate, which runs before any query or insert.
     */
    private lateinit var database: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // The helper opens the file on the first readableDatabase or writableDatabase call, and
        // that first open is when onCreate runs SCHEMA.
        database = object : SQLiteOpenHelper(context, "qualadex.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                SCHEMA.forEach { db.execSQL(it) }
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    /**
     * An override user id on the uri adds "user_id = ?" to the selection.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val userId = uri.getQueryParameter(DatabaseContractHelper.OVERRIDE_USER_ID)
        // For example, selection "correct = ?" with args ["1"] and user "7" gives "(correct = ?)
        // AND user_id = ?" with args ["1", "7"]. The parentheses stop an OR in the caller's
        // selection from escaping the user filter.
        val where = listOfNotNull(selection?.let { "($it)" }, userId?.let { "user_id = ?" }).joinToString(" AND ")
        // The user's id goes last so it lines up with the last placeholder.
        val args = selectionArgs.orEmpty().toList() + listOfNotNull(userId)
        // With neither a selection nor a user, the clause is empty and becomes null, so every row
        // is returned. The query parameter is not part of the path, so lastPathSegment is still
        // the table name.
        return database.readableDatabase.query(uri.lastPathSegment, projection, where.ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // CONFLICT_REPLACE removes any row with the same primary key before inserting, so a row
        // synced twice is kept once. SQLite returns -1 when the insert fails, and that id is
        // appended to the returned uri.
        val id = database.writableDatabase.insertWithOnConflict(uri.lastPathSegment, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * flashcard_categories has a two-column key, so the same link inserted twice is kept once.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE users (_id INTEGER PRIMARY KEY, first_name TEXT)",
            "CREATE TABLE product_vars (name TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE flashcard_states (_id INTEGER PRIMARY KEY, user_id INTEGER, flashcard_id INTEGER, category_id INTEGER, correct INTEGER, time_in_seconds INTEGER, mobile_created_at INTEGER)",
            "CREATE TABLE flashcards (_id INTEGER PRIMARY KEY, text TEXT, rationale TEXT, key_takeaway TEXT, explanation TEXT)",
            "CREATE TABLE answers (_id INTEGER PRIMARY KEY, flashcard_id INTEGER, text TEXT, correct INTEGER)",
            "CREATE TABLE flashcard_categories (flashcard_id INTEGER, category_id INTEGER, PRIMARY KEY (flashcard_id, category_id))",
            "CREATE TABLE categories (_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT)",
            "CREATE TABLE topics (_id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT, content TEXT)"
        )
    }
}
