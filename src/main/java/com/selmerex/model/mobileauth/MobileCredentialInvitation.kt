/*
 * Holds an invitation status and link as two strings that travel through a Parcel. The Parcel
 * constructor reads them back in the order they were written.
 */
package com.selmerex.model.mobileauth

import android.os.Parcel
import android.os.Parcelable

data class MobileCredentialInvitation(
        val status: String,
        val href: String
): Parcelable
{
    constructor(source: Parcel) : this(
            source.readString().toString(),
            source.readString().toString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(status)
        writeString(href)
    }

    // Zero means the object holds no file descriptors.
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MobileCredentialInvitation> = object : Parcelable.Creator<MobileCredentialInvitation> {
            override fun createFromParcel(source: Parcel): MobileCredentialInvitation = MobileCredentialInvitation(source)
            // Gives the Parcel framework a typed array to fill when it unpacks a list of
            // invitations.
            override fun newArray(size: Int): Array<MobileCredentialInvitation?> = arrayOfNulls(size)
        }
    }
}
