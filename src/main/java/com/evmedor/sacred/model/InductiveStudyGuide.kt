/*
 * Holds one inductive study guide with its file string, title, description, bookmark fields and
 * creation time, parcelled so it can move between Android components. The field order in
 * writeToParcel and the Parcel constructor differs from the constructor's argument order.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class InductiveStudyGuide() :Parcelable {
    var id: String? = ""
    var title: String? = ""
    var description: String? = ""
    var bookmark: String? = ""
    var created_at: String? = ""
    /**
     * Starts as "0", the same default ChapterOverview gives its bookmarkId.
     */
    var bookmarkId: String? = "0"
    var file: String? = ""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(bookmark)
        parcel.writeString(created_at)
        parcel.writeString(bookmarkId)
        // file is written after bookmarkId and read last by the Parcel constructor, matching this
        // order rather than the constructor's.
        parcel.writeString(file)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InductiveStudyGuide> {
        override fun createFromParcel(parcel: Parcel): InductiveStudyGuide {
            return InductiveStudyGuide(parcel)
        }

        override fun newArray(size: Int): Array<InductiveStudyGuide?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Takes file second while the parcel keeps it last; named arguments help avoid mixing up these
     * same-typed strings.
     */
    constructor(
        id: String,
        file: String,
        title: String,
        description: String,
        bookmark: String,
        created_at: String,
        bookmarkId: String
    ) : this() {
        this.id = id
        this.title = title
        this.description = description
        this.bookmark = bookmark
        this.created_at = created_at
        this.bookmarkId = bookmarkId
        this.file = file
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        bookmark = parcel.readString()
        created_at = parcel.readString()
        bookmarkId = parcel.readString()
        file = parcel.readString()
    }
}
