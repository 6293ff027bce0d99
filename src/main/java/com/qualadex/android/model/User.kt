/*
 * Holds one users row: its _id and a first_name that may be null.
 */
package com.qualadex.android.model

data class User(val id: Int, val firstName: String?)
