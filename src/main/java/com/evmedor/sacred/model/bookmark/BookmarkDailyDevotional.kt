/*
 * Holds one saved daily devotional bookmark, including its image, size, date, reading, prayer and
 * an extra field, all as nullable strings, and makes it Parcelable. The full constructor and the
 * parcel layout list the fields in different orders, so each must be checked against its own
 * counterpart when changed.
 */
package com.evmedor.sacred.model.bookmark

import android.os.Parcel
import android.os.Parcelable

class BookmarkDailyDevotional() : Parcelable {
    var id: String? = ""
    var uniqueId: String? = ""
    var type: String? = ""
    var bookmarkStatus: String? = ""
    var title: String? = ""
    var description: String? = ""
    var image: String? = ""
    var width: String? = ""
    var height: String? = ""
    var dailyDate: String? = ""
    var readingForToday: String? = ""
    var prayer: String? = ""
    /**
     * No constructor argument sets extra, so an object built with the 13-argument constructor
     * keeps its default here; it is still written to and read from the parcel.
     */
    var extra: String? = ""
    var bookmarkDate: String? = ""

    /**
     * Positional order here is id, uniqueId, type, title, image, width, height, dailyDate,
     * readingForToday, prayer, description, bookmarkStatus, bookmarkDate, unlike the parcel order;
     * with thirteen strings in a row, naming the arguments at call sites avoids swapping two
     * unnoticed.
     */
    constructor(
        id: String,
        uniqueId: String,
        type: String,
        title: String,
        image: String,
        width: String,
        height: String,
        dailyDate: String,
        readingForToday: String,
        prayer: String,
        description: String,
        bookmarkStatus: String,
        bookmarkDate: String
    ) : this() {
        this.id = id
        this.uniqueId = uniqueId
        this.type = type
        this.title = title
        this.image = image
        this.width = width
        this.height = height
        this.dailyDate = dailyDate
        this.readingForToday = readingForToday
        this.prayer = prayer
        this.description = description
        this.bookmarkStatus = bookmarkStatus
        this.bookmarkDate = bookmarkDate
    }

    /**
     * Fourteen reads in writeToParcel's order, with bookmarkStatus fourth and extra thirteenth;
     * any change must be made in both methods.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        uniqueId = parcel.readString()
        type = parcel.readString()
        bookmarkStatus = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        image = parcel.readString()
        width = parcel.readString()
        height = parcel.readString()
        dailyDate = parcel.readString()
        readingForToday = parcel.readString()
        prayer = parcel.readString()
        extra = parcel.readString()
        bookmarkDate = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uniqueId)
        parcel.writeString(type)
        parcel.writeString(bookmarkStatus)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(image)
        parcel.writeString(width)
        parcel.writeString(height)
        parcel.writeString(dailyDate)
        parcel.writeString(readingForToday)
        parcel.writeString(prayer)
        parcel.writeString(extra)
        parcel.writeString(bookmarkDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookmarkDailyDevotional> {
        override fun createFromParcel(parcel: Parcel): BookmarkDailyDevotional {
            return BookmarkDailyDevotional(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkDailyDevotional?> {
            return arrayOfNulls(size)
        }
    }
}
