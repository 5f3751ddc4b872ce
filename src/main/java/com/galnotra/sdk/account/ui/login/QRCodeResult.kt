/*
 * Holds the device token, app ids and remember flag from a QR code login, and carries them between
 * Android components as a Parcel. The parcel constructor must read the fields in the same order
 * that writeToParcel writes them.
 */
package com.galnotra.sdk.account.ui.login

import android.os.Parcel
import android.os.Parcelable
import com.galnotra.sdk.common.util.LLog

data class QRCodeResult(
    val deviceToken: String,
    val appId: Long,
    val appUid: Long,
    val rememberToken: Boolean
) : Parcelable {
    /**
     * Reads the fields in write order. A null string becomes "", and any nonzero byte means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readLong(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceToken)
        parcel.writeLong(appId)
        parcel.writeLong(appUid)
        parcel.writeByte(if (rememberToken) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        // deviceToken goes through LLog.mask, while the other fields print as they are.
        return "QRCodeResult(appId=$appId, appUid=$appUid, deviceToken=${LLog.mask(deviceToken)}, rememberToken=$rememberToken)"
    }

    companion object CREATOR : Parcelable.Creator<QRCodeResult> {
        override fun createFromParcel(parcel: Parcel): QRCodeResult = QRCodeResult(parcel)
        override fun newArray(size: Int): Array<QRCodeResult?> = arrayOfNulls(size)
    }
}
