/*
 * Holds an optional reader id and name and parcels them as two strings.
 */
package com.selmerex.model.mobileauth

import android.os.Parcel
import android.os.Parcelable

data class ReaderDto(val id: String?, val name: String?): Parcelable {
    /**
     * Reads the id and then the name. Swapping the writeString calls below would swap these fields
     * on the receiving side.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
    }

    /**
     * Zero means the object holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReaderDto> = object : Parcelable.Creator<ReaderDto> {
            override fun createFromParcel(source: Parcel): ReaderDto = ReaderDto(source)
            override fun newArray(size: Int): Array<ReaderDto?> = arrayOfNulls(size)
        }
    }
}
