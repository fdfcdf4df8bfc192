/*
 * Bundles a badge number with an optional status, invitation and credential type id, and moves
 * them across a Parcel. The nested CardStatus and MobileCredentialInvitation objects are written
 * by their own writeToParcel and read back using their own class loaders. The field order here and
 * in those classes must stay in step.
 */
package com.selmerex.model.mobileauth

import android.os.Parcel
import android.os.Parcelable

data class EmployeeAddMobileBadge(
        val number: String,
        val status: CardStatus?,
        val invitation: MobileCredentialInvitation?,
        val credentialTypeID: String?
): Parcelable
{
    constructor(source: Parcel) : this(
            source.readString().toString(),
            source.readParcelable<CardStatus>(CardStatus::class.java.classLoader),
            source.readParcelable<MobileCredentialInvitation>(MobileCredentialInvitation::class.java.classLoader),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(number)
        // A null status writes a null marker, and readParcelable then returns null for it.
        writeParcelable(status, 0)
        writeParcelable(invitation, 0)
        writeString(credentialTypeID)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmployeeAddMobileBadge> = object : Parcelable.Creator<EmployeeAddMobileBadge> {
            override fun createFromParcel(source: Parcel): EmployeeAddMobileBadge = EmployeeAddMobileBadge(source)
            override fun newArray(size: Int): Array<EmployeeAddMobileBadge?> = arrayOfNulls(size)
        }
    }
}
