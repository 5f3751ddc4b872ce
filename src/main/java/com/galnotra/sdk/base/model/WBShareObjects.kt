/*
 * Weibo share payloads handed to the share screen as Parcelables: a web link card and a super-group
 * (community) post.
 */
package com.galnotra.sdk.base.model

import android.os.Parcel
import android.os.Parcelable

data class WBWebObject(
    val title: String?,
    val summary: String?,
    val imagePath: String?,
    val targetUrl: String?,
    val description: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeString(imagePath)
        parcel.writeString(targetUrl)
        parcel.writeString(description)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WBWebObject> {
        override fun createFromParcel(p: Parcel) =
            WBWebObject(p.readString(), p.readString(), p.readString(), p.readString(), p.readString())

        override fun newArray(size: Int): Array<WBWebObject?> = arrayOfNulls(size)
    }
}

data class WBSuperGroupObject(
    val superGroup: String?,
    val section: String?,
    val extraInfo: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(superGroup)
        parcel.writeString(section)
        parcel.writeString(extraInfo)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WBSuperGroupObject> {
        override fun createFromParcel(p: Parcel) = WBSuperGroupObject(p.readString(), p.readString(), p.readString())

        override fun newArray(size: Int): Array<WBSuperGroupObject?> = arrayOfNulls(size)
    }
}
