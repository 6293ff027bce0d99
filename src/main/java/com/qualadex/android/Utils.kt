/*
 * Shows and hides the soft keyboard for a given view.
 */
package com.qualadex.android

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object Utils {
    fun showKeyboard(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view should hold input focus for the keyboard to appear.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard of the window the view belongs to, found through its window token.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
