/*
 * Holds one bookmarked video's details as nullable strings and lets it be written to and rebuilt
 * from an Android Parcel. The no-arg constructor leaves every field an empty string. The field
 * constructor fills the fields from its arguments. The Parcel constructor restores the fields in
 * the exact order writeToParcel writes them, so adding or moving a field means changing both
 * methods together.
 */
package com.evmedor.sacred.model.bookmark

import android.os.Parcel
import android.os.Parcelable

class BookmarkVideo() : Parcelable {
    var id: String? = ""
    var uniqueId: String? = ""
    var type: String? = "";
    var title: String? = "";
    var video: String? = "";
    var width: String? = "";
    var height: String? = "";
    var bookmarkStatus: String? = ""
    var coverPhoto: String? = "";
    var extension: String? = "";
    var bookmarkDate: String? = ""

    /**
     * Reads eleven strings in writeToParcel's sequence; a field that was null when written comes
     * back null rather than as the empty default.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        uniqueId = parcel.readString()
        type = parcel.readString()
        title = parcel.readString()
        video = parcel.readString()
        width = parcel.readString()
        height = parcel.readString()
        bookmarkStatus = parcel.readString()
        coverPhoto = parcel.readString()
        extension = parcel.readString()
        bookmarkDate = parcel.readString()
    }

    /**
     * Takes coverPhoto right after video, unlike the parcel order where it follows bookmarkStatus,
     * so positional callers must follow this parameter list, not the field layout.
     */
    constructor(
        id: String,
        uniqueId: String,
        type: String,
        title: String,
        video: String,
        coverPhoto: String,
        width: String,
        height: String,
        bookmarkStatus: String,
        extension: String,
        bookmarkDate: String
    ) : this() {
        this.id = id
        this.uniqueId = uniqueId
        this.type = type
        this.title = title
        this.video = video
        this.coverPhoto = coverPhoto
        this.width = width
        this.height = height
        this.bookmarkStatus = bookmarkStatus
        this.extension = extension
        this.bookmarkDate = bookmarkDate
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(uniqueId)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(video)
        parcel.writeString(width)
        parcel.writeString(height)
        parcel.writeString(bookmarkStatus)
        parcel.writeString(coverPhoto)
        parcel.writeString(extension)
        parcel.writeString(bookmarkDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * framework looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<BookmarkVideo> {
        override fun createFromParcel(parcel: Parcel): BookmarkVideo {
            return BookmarkVideo(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkVideo?> {
            return arrayOfNulls(size)
        }
    }
}
