/*
 * Describes one chapter as six nullable strings (ids, file name, status and bookmark fields), plus
 * verse lists that are filled in memory but never parcelled.
 */
package com.evmedor.sacred.model.bible

import android.os.Parcel
import android.os.Parcelable

class ChapterDetail() : Parcelable {
    var uniqueId: String? = ""
    var chapterId: String? = ""
    var chapterFileName: String? = ""
    var status: String? = ""
    var bookmark: String? = ""
    var bookmarkId: String? = ""
    /**
     * Both verse lists are left out of writeToParcel, so a ChapterDetail read from a parcel starts
     * with them empty.
     */
    var verseList: ArrayList<Verse> = ArrayList()
    var verseFromNetBibleList: ArrayList<VerseFromNetBible> = ArrayList()

    constructor(parcel: Parcel) : this() {
        // Six readString calls in the same order as writeToParcel, where a null written comes back
        // as null; reordering either side shifts every later field.
        uniqueId = parcel.readString()
        chapterId = parcel.readString()
        chapterFileName = parcel.readString()
        status = parcel.readString()
        bookmark = parcel.readString()
        bookmarkId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uniqueId)
        parcel.writeString(chapterId)
        parcel.writeString(chapterFileName)
        parcel.writeString(status)
        parcel.writeString(bookmark)
        parcel.writeString(bookmarkId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterDetail> {
        override fun createFromParcel(parcel: Parcel): ChapterDetail {
            return ChapterDetail(parcel)
        }

        override fun newArray(size: Int): Array<ChapterDetail?> {
            return arrayOfNulls(size)
        }
    }
}
