/*
 * Holds one verse as read from JSON, with book name, chapter, verse, text, title and an Int
 * selection flag, all parcelable for moving between Android components.
 */
package com.evmedor.sacred.model.bible

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class VerseFromNetBible() : Parcelable {
    /**
     * Gson maps the JSON key bookname here; the other fields use their own names as keys.
     */
    @SerializedName("bookname")
    var bookName: String? = ""
    var chapter: String? = ""
    var verse: String? = ""
    var text: String? = ""
    var title: String? = ""
    var isSelect: Int? = 0

    /**
     * Each argument is stored in the field of its name. bookName and chapter
     * keep their defaults.
     */
    constructor(verse: String, text: String, title: String, isSelect: Int) : this() {
        this.verse = verse
        this.text = text
        this.title = title
        this.isSelect = isSelect
    }

    constructor(parcel: Parcel) : this() {
        // Reads all six fields in writeToParcel's order, so unlike the four-argument constructor
        // this path restores bookName and chapter too.
        bookName = parcel.readString()
        chapter = parcel.readString()
        verse = parcel.readString()
        text = parcel.readString()
        title = parcel.readString()
        // isSelect goes through writeValue, so null survives; a stored value that is not an Int
        // also reads back as null.
        isSelect = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bookName)
        parcel.writeString(chapter)
        parcel.writeString(verse)
        parcel.writeString(text)
        parcel.writeString(title)
        parcel.writeValue(isSelect)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VerseFromNetBible> {
        override fun createFromParcel(parcel: Parcel): VerseFromNetBible {
            return VerseFromNetBible(parcel)
        }

        override fun newArray(size: Int): Array<VerseFromNetBible?> {
            return arrayOfNulls(size)
        }
    }
}
