/*
 * Holds one bookmarked wallpaper's details as nullable strings and makes it a Parcelable so it can
 * be written to and rebuilt from an Android Parcel. writeToParcel writes nine strings and the
 * Parcel constructor reads them back in the same order, which is the only link between the two.
 * The field constructor's parameters follow that same order.
 */
package com.evmedor.sacred.model.bookmark

import android.os.Parcel
import android.os.Parcelable

class BookmarkWallpaper() : Parcelable {
    var id: String? = ""
    var uniqueId: String? = ""
    var type: String? = ""
    var title: String? = ""
    var photo: String? = ""
    var width: String? = ""
    var height: String? = ""
    var bookmarkStatus: String? = ""
    var bookmarkDate: String? = ""

    /**
     * A string written as null comes back null here, so code reading these fields after
     * unparcelling must allow for null as well as empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        uniqueId = parcel.readString()
        type = parcel.readString()
        title = parcel.readString()
        photo = parcel.readString()
        width = parcel.readString()
        height = parcel.readString()
        bookmarkStatus = parcel.readString()
        bookmarkDate = parcel.readString()
    }

    constructor(
        id: String,
        uniqueId: String,
        type: String,
        title: String,
        photo: String,
        width: String,
        height: String,
        bookmarkStatus: String,
        bookmarkDate: String
    ) : this() {
        this.id = id
        this.uniqueId = uniqueId
        this.type = type
        this.title = title
        this.photo = photo
        this.width = width
        this.height = height
        this.bookmarkStatus = bookmarkStatus
        this.bookmarkDate = bookmarkDate
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uniqueId)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(photo)
        parcel.writeString(width)
        parcel.writeString(height)
        parcel.writeString(bookmarkStatus)
        parcel.writeString(bookmarkDate)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookmarkWallpaper> {
        override fun createFromParcel(parcel: Parcel): BookmarkWallpaper {
            return BookmarkWallpaper(parcel)
        }

        /**
         * Returns a null-filled array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<BookmarkWallpaper?> {
            return arrayOfNulls(size)
        }
    }
}
