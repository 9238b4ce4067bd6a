/*
 * Holds one saved chapter bookmark as seven nullable strings, parcelable for passing between
 * Android components.
 */
package com.evmedor.sacred.model.bookmark

import android.os.Parcel
import android.os.Parcelable

class BookmarkChapter() : Parcelable {
    var id: String? = ""
    var uniqueId: String? = ""
    var type: String? = ""
    var title: String? = ""
    var description: String? = ""
    var bookmarkStatus: String? = ""
    var bookmarkDate: String? = ""

    /**
     * Reads id, uniqueId, type, title, description, bookmarkStatus and bookmarkDate, the order
     * writeToParcel writes; a mismatch would shift every later field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        uniqueId = parcel.readString()
        type = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        bookmarkStatus = parcel.readString()
        bookmarkDate = parcel.readString()
    }

    /**
     * Takes the same seven values in the same order as the parcel layout, each non-null at call
     * time.
     */
    constructor(
        id: String,
        uniqueId: String,
        type: String,
        title: String,
        description: String,
        bookmarkStatus: String,
        bookmarkDate: String
    ) : this() {
        this.id = id
        this.uniqueId = uniqueId
        this.type = type
        this.title = title
        this.description = description
        this.bookmarkStatus = bookmarkStatus
        this.bookmarkDate = bookmarkDate
    }

    /**
     * Seven writeString calls; a null field goes in as null and comes back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uniqueId)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(bookmarkStatus)
        parcel.writeString(bookmarkDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookmarkChapter> {
        override fun createFromParcel(parcel: Parcel): BookmarkChapter {
            return BookmarkChapter(parcel)
        }

        /**
         * Called by the framework for arrays of this type; size 0 gives an empty array.
         */
        override fun newArray(size: Int): Array<BookmarkChapter?> {
            return arrayOfNulls(size)
        }
    }
}
