/*
 * Parcelable wrapper around a Bundle, so a launch intent's extras can travel as a single fragment
 * argument.
 */
package com.qualadex.android.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * What a screen is opened with; extraBundle carries its extras.
 */
class NavigationItemAsset(val extraBundle: Bundle = Bundle()) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBundle(extraBundle)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NavigationItemAsset> {
            // The class loader lets the Bundle unparcel assets stored inside it, such as a
            // FlashcardAsset extra. The !! holds because writeToParcel always writes extraBundle,
            // which is never null.
            override fun createFromParcel(parcel: Parcel) = NavigationItemAsset(parcel.readBundle(NavigationItemAsset::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<NavigationItemAsset>(size)
        }
    }
}
