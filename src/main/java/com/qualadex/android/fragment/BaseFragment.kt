/*
 * Base for the app's fragments. It gives them their host activity and the NavigationItemAsset
 * passed in their arguments.
 */
package com.qualadex.android.fragment

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.qualadex.android.model.NavigationItemAsset

open class BaseFragment : Fragment() {
    private var mainView: View? = null

    /**
     * Both getters throw when used too early. requireActivity throws before the fragment is
     * attached, and navigationItemAsset throws when the arguments or the key are missing. The
     * asset is unparcelled again on every read.
     */
    val activityContext: Context
        get() = requireActivity()

    /**
     * What the screen was opened with, from the key_navigation_item_asset argument.
     */
    val navigationItemAsset: NavigationItemAsset
        get() = requireArguments().getParcelable("key_navigation_item_asset")!!

    fun setMainView(view: View) {
        mainView = view
    }
}
