/*
 * Carries the content of a notification as eighteen text fields, including media references and
 * sizes, all stored as strings. It is written to a Parcel field by field and rebuilt through
 * CREATOR by the Parcel constructor, so both sides must list the fields in the same order. Fields
 * start as empty strings, but rebuilding from a Parcel can leave any of them null when null was
 * written.
 */
package com.evmedor.sacred.model.notification

import android.os.Parcel
import android.os.Parcelable

class NotificationData() : Parcelable
{
    var title: String? = ""
    var description: String? = ""
    var quote: String? = ""
    var readingForToday: String? = ""
    var prayer: String? = ""
    var dailyDate: String? = ""
    var file: String? = ""
    var fileType: String? = ""
    var photo: String? = ""
    // Width and height are strings here, so callers must parse them before using them as numbers.
    var width: String? = ""
    var height: String? = ""
    var video: String? = ""
    var extension: String? = ""
    var duration: String? = ""
    var coverPhoto: String? = ""
    var image: String? = ""
    var bookmarkId: String? = ""
    var bookmark: String? = ""

    // Eighteen readString calls in sequence mirror writeToParcel; if the two lists drift apart,
    // values land in the wrong fields with no error, for example description ending up in title.
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        description = parcel.readString()
        quote = parcel.readString()
        readingForToday = parcel.readString()
        prayer = parcel.readString()
        dailyDate = parcel.readString()
        file = parcel.readString()
        fileType = parcel.readString()
        photo = parcel.readString()
        width = parcel.readString()
        height = parcel.readString()
        video = parcel.readString()
        extension = parcel.readString()
        duration = parcel.readString()
        coverPhoto = parcel.readString()
        image = parcel.readString()
        bookmarkId = parcel.readString()
        bookmark = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(quote)
        parcel.writeString(readingForToday)
        parcel.writeString(prayer)
        parcel.writeString(dailyDate)
        parcel.writeString(file)
        parcel.writeString(fileType)
        parcel.writeString(photo)
        parcel.writeString(width)
        parcel.writeString(height)
        parcel.writeString(video)
        parcel.writeString(extension)
        parcel.writeString(duration)
        parcel.writeString(coverPhoto)
        parcel.writeString(image)
        parcel.writeString(bookmarkId)
        parcel.writeString(bookmark)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Named CREATOR so the Parcelable machinery can find it; newArray returns an array of nulls
    // for the framework to fill.
    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel): NotificationData {
            return NotificationData(parcel)
        }

        override fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }

}
