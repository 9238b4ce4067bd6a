/*
 * Bundles eight path strings so they can be passed in a Parcel: videos and their covers,
 * wallpapers, a PDF and daily devotional images, with big and thumbnail pairs where both exist.
 * Writing and reading go through the eight fields in one shared order, and CREATOR rebuilds the
 * object from that stream.
 */
package com.evmedor.sacred.model.notification

import android.os.Parcel
import android.os.Parcelable

class NotificationFilePath() : Parcelable
{
    var videoPath: String? = ""
    var videoCoverBigPath: String? = ""
    var videoCoverThumbPath: String? = ""
    var wallpaperBigPath: String? = ""
    var wallpaperThumbPath: String? = ""
    var inductivePdfPath: String? = ""
    var dailyDevotionalBigPath: String? = ""
    var dailyDevotionalThumbPath: String? = ""


    // Must read in the same order writeToParcel writes; a null written for any path comes back as
    // null, not as the empty-string default.
    constructor(parcel: Parcel) : this() {
        videoPath = parcel.readString()
        videoCoverBigPath = parcel.readString()
        videoCoverThumbPath = parcel.readString()
        wallpaperBigPath = parcel.readString()
        wallpaperThumbPath = parcel.readString()
        inductivePdfPath = parcel.readString()
        dailyDevotionalBigPath = parcel.readString()
        dailyDevotionalThumbPath = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoPath)
        parcel.writeString(videoCoverBigPath)
        parcel.writeString(videoCoverThumbPath)
        parcel.writeString(wallpaperBigPath)
        parcel.writeString(wallpaperThumbPath)
        parcel.writeString(inductivePdfPath)
        parcel.writeString(dailyDevotionalBigPath)
        parcel.writeString(dailyDevotionalThumbPath)
    }

    // Zero means the contents hold no file descriptors, which holds because every field is a plain
    // string.
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationFilePath> {
        override fun createFromParcel(parcel: Parcel): NotificationFilePath {
            return NotificationFilePath(parcel)
        }

        override fun newArray(size: Int): Array<NotificationFilePath?> {
            return arrayOfNulls(size)
        }
    }


}
