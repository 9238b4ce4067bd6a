/*
 * Holds one saved Bible bookmark as eight nullable strings and makes it Parcelable. The full
 * constructor, the parcel constructor and writeToParcel all handle the fields in the same order,
 * id through bookmarkDate, so adding a field means changing all three in step.
 */
package com.evmedor.sacred.model.bookmark

import android.os.Parcel
import android.os.Parcelable

class BookmarkBible() : Parcelable {
    var id: String? = ""
    var uniqueId: String? = ""
    var type: String? = ""
    var title: String? = ""
    var description: String? = ""
    var bookmarkStatus: String? = ""
    var bookName: String? = ""
    var bookmarkDate: String? = ""

    /**
     * Arguments are non-null here, but each field can still become null later or after a parcel
     * read.
     */
    constructor(
        id: String,
        uniqueId: String,
        type: String,
        title: String,
        description: String,
        bookmarkStatus: String,
        bookName: String,
        bookmarkDate: String
    ) : this() {
        this.id = id
        this.uniqueId = uniqueId
        this.type = type
        this.title = title
        this.description = description
        this.bookmarkStatus = bookmarkStatus
        this.bookName = bookName
        this.bookmarkDate = bookmarkDate
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        uniqueId = parcel.readString()
        type = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        bookmarkStatus = parcel.readString()
        bookName = parcel.readString()
        bookmarkDate = parcel.readString()
    }

    /**
     * A null field is written as a null string and read back as null by the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uniqueId)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(bookmarkStatus)
        parcel.writeString(bookName)
        parcel.writeString(bookmarkDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android uses to
     * rebuild instances; newArray returns an array of nulls of the given size.
     */
    companion object CREATOR : Parcelable.Creator<BookmarkBible> {
        override fun createFromParcel(parcel: Parcel): BookmarkBible {
            return BookmarkBible(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkBible?> {
            return arrayOfNulls(size)
        }
    }
}
