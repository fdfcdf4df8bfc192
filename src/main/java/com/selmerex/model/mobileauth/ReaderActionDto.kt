/*
 * Pairs a one-byte id with an optional name and parcels them. The id is written as a single byte,
 * so its values stay in the Byte range of -128 to 127.
 */
package com.selmerex.model.mobileauth

import android.os.Parcel
import android.os.Parcelable

data class ReaderActionDto(
        val id: Byte,
        val name: String?
): Parcelable
{
    constructor(source: Parcel) : this(
            source.readByte(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The id must be written before the name to match the constructor's read order.
        writeByte(id)
        writeString(name)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReaderActionDto> = object : Parcelable.Creator<ReaderActionDto> {
            override fun createFromParcel(source: Parcel): ReaderActionDto = ReaderActionDto(source)
            override fun newArray(size: Int): Array<ReaderActionDto?> = arrayOfNulls(size)
        }
    }
}
