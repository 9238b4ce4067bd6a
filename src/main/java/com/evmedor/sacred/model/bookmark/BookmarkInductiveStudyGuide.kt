/*
 * Holds one saved inductive study guide bookmark, with the guide's file name, as eight nullable
 * strings and makes it Parcelable for passing between Android components.
 */
package com.evmedor.sacred.model.bookmark

import android.os.Parcel
import android.os.Parcelable

class BookmarkInductiveStudyGuide() : Parcelable {
    var id: String? = ""
    var uniqueId: String? = ""
    var type: String? = ""
    var title: String? = ""
    var description: String? = ""
    var bookmarkStatus: String? = ""
    var fileName: String? = ""
    var bookmarkDate: String? = ""

    /**
     * Reads in the order id, uniqueId, type, title, description, bookmarkStatus, fileName,
     * bookmarkDate, matching writeToParcel; reading one field out of place would shift all that
     * follow.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        uniqueId = parcel.readString()
        type = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        bookmarkStatus = parcel.readString()
        fileName = parcel.readString()
        bookmarkDate =parcel.readString()
    }

    /**
     * Parameters follow the same order as the parcel layout, so the two constructors and
     * writeToParcel line up field for field.
     */
    constructor(
        id: String, uniqueId: String, type: String, title: String,
        description: String, bookmarkStatus: String, fileName: String, bookmarkDate: String
    ) : this() {
        this.id = id
        this.uniqueId = uniqueId
        this.type = type
        this.title = title
        this.description = description
        this.bookmarkStatus = bookmarkStatus
        this.fileName = fileName
        this.bookmarkDate = bookmarkDate
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uniqueId)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(bookmarkStatus)
        parcel.writeString(fileName)
        parcel.writeString(bookmarkDate)
    }

    /**
     * Returns 0 because no file descriptors are written, only strings.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookmarkInductiveStudyGuide> {
        override fun createFromParcel(parcel: Parcel): BookmarkInductiveStudyGuide {
            return BookmarkInductiveStudyGuide(parcel)
        }

        /**
         * Returns an array of the requested size holding only nulls, for the framework to fill.
         */
        override fun newArray(size: Int): Array<BookmarkInductiveStudyGuide?> {
            return arrayOfNulls(size)
        }
    }
}
