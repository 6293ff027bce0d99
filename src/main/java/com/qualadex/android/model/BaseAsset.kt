/*
 * Base of the parcelable study assets, of which only the id is parcelled.
 */
package com.qualadex.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A piece of study content. Subclasses give their own CREATOR.
 */
abstract class BaseAsset(val id: Int, val type: String?) : Parcelable {
    /**
     * type is not written, because each subclass fixes it in its constructor and its CREATOR reads
     * back the id alone.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
    }

    override fun describeContents() = 0

    override fun toString() = "${javaClass.simpleName}(id=$id, type=$type)"
}
