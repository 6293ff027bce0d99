/*
 * Parcelable flashcard asset whose type is fixed to "flashcard". For example, toString of
 * FlashcardAsset(42) gives "FlashcardAsset(id=42, type=flashcard)".
 */
package com.qualadex.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A practice question.
 */
class FlashcardAsset(id: Int) : BaseAsset(id, "flashcard") {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FlashcardAsset> {
            override fun createFromParcel(parcel: Parcel) = FlashcardAsset(parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<FlashcardAsset>(size)
        }
    }
}
