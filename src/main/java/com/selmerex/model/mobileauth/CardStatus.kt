/*
 * Carries an optional value and type, flattens them into an Android Parcel and rebuilds them
 * through CREATOR. The Parcel constructor must read the fields in the same order that
 * writeToParcel writes them.
 */
package com.selmerex.model.mobileauth

import android.os.Parcel
import android.os.Parcelable

data class CardStatus(
        val value: String?,
        val type: String?
): Parcelable
{
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(value)
        writeString(type)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardStatus> = object : Parcelable.Creator<CardStatus> {
            override fun createFromParcel(source: Parcel): CardStatus = CardStatus(source)
            override fun newArray(size: Int): Array<CardStatus?> = arrayOfNulls(size)
        }
    }
}
