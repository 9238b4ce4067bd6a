/*
 * Holds one Bible book, filled from JSON by Gson and passed between Android components as a
 * Parcelable; only title, chapterCount, bookId and newTestament cross a parcel.
 */
package com.evmedor.sacred.model.bible

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Book() : Parcelable {
    var title: String? = ""
    var chapterCount: String? = "0"

    /**
     * Neither this list nor chapterDetail is parcelled, so a Book rebuilt from a parcel has an
     * empty list and a fresh ChapterDetail.
     */
    var chapterDetailList: ArrayList<ChapterDetail> = ArrayList()
    var chapterDetail: ChapterDetail = ChapterDetail()

    @SerializedName("book_id")
    var bookId: Int? = 0

    @SerializedName("newtestament")
    var newTestament: Int? = 0

    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        chapterCount = parcel.readString()
        // Reads follow the write order exactly; writeValue keeps a null Int, and as? turns a null
        // or non-Int value into null.
        bookId = parcel.readValue(Int::class.java.classLoader) as? Int
        newTestament = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    constructor(title: String, bookId: Int, newTestament: Int, chapterCount: String) : this() {
        this.title = title
        this.chapterCount = chapterCount
        this.bookId = bookId
        this.newTestament = newTestament
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(chapterCount)
        parcel.writeValue(bookId)
        parcel.writeValue(newTestament)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Book> {
        override fun createFromParcel(parcel: Parcel): Book {
            return Book(parcel)
        }

        override fun newArray(size: Int): Array<Book?> {
            return arrayOfNulls(size)
        }
    }
}
