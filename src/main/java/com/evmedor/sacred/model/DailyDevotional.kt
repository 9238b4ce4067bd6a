/*
 * Holds one daily devotional entry as nullable strings: its title, an image with its width and
 * height, date, quote, reading, prayer, bookmark state, comment count and read flag. It is
 * parcelled so the entry can travel between Android components, and the thirteen-argument
 * constructor builds it in code. Numeric-looking values such as width, height and totalComments
 * stay strings, so any arithmetic must parse them first.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class DailyDevotional() : Parcelable {
    var id: String? = ""
    var title: String? = ""
    var image: String? = ""
    var width: String? = ""
    var height: String? = ""
    var dailyDate: String? = ""
    var quote: String? = ""
    var readingForToday: String? = ""
    var prayer: String? = ""
    var bookmark: String? = ""
    /**
     * Defaults to an empty string, unlike the "0" default on the bookmarkId of ChapterOverview and
     * InductiveStudyGuide, so a check for "no bookmark" cannot assume one shared default.
     */
    var bookmarkId: String? = ""
    var totalComments: String? = ""
    var isPostRead: String? = ""

    /**
     * Writes thirteen strings in declaration order, and the Parcel constructor reads them back in
     * the same sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(image)
        parcel.writeString(width)
        parcel.writeString(height)
        parcel.writeString(dailyDate)
        parcel.writeString(quote)
        parcel.writeString(readingForToday)
        parcel.writeString(prayer)
        parcel.writeString(bookmark)
        parcel.writeString(bookmarkId)
        parcel.writeString(totalComments)
        parcel.writeString(isPostRead)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DailyDevotional> {
        override fun createFromParcel(parcel: Parcel): DailyDevotional {
            return DailyDevotional(parcel)
        }

        override fun newArray(size: Int): Array<DailyDevotional?> {
            return arrayOfNulls(size)
        }
    }

    constructor(
        id: String,
        title: String,
        image: String,
        width: String,
        height: String,
        dailyDate: String,
        quote: String,
        readingForToday: String,
        prayer: String,
        bookmark: String,
        bookmarkId: String,
        totalComments: String,
        isPostRead: String
    ) : this() {
        this.id = id
        this.title = title
        this.image = image
        this.width = width
        this.height = height
        this.dailyDate = dailyDate
        this.quote = quote
        this.readingForToday = readingForToday
        this.prayer = prayer
        this.bookmark = bookmark
        this.bookmarkId = bookmarkId
        this.totalComments = totalComments
        this.isPostRead = isPostRead
    }

    /**
     * A parcel written in another order would quietly shift values into the wrong fields, since
     * Parcel strings carry no field names.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        image = parcel.readString()
        width = parcel.readString()
        height = parcel.readString()
        dailyDate = parcel.readString()
        quote = parcel.readString()
        readingForToday = parcel.readString()
        prayer = parcel.readString()
        bookmark = parcel.readString()
        bookmarkId = parcel.readString()
        totalComments = parcel.readString()
        isPostRead = parcel.readString()
    }
}
