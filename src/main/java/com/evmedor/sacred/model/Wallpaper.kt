/*
 * Describes one wallpaper image with its dimensions and bookmark state, and every numeric and
 * Boolean field is nullable. writeToParcel uses writeValue for those fields, which writes a type
 * tag before the value, so a null survives the round trip instead of turning into 0 or false. The
 * parcel constructor reads the fields in the same order, and WallpaperVideo parcels lists of this
 * class through CREATOR.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class Wallpaper() : Parcelable {
    var id: Int? = 0
    var title: String? = ""
    var photo: String? = ""
    var width: Int? = 0
    var height: Int? = 0
    var bookmarkId: Int? = 0
    var bookmark: Boolean? = false


    constructor(parcel: Parcel) : this() {
        // The safe cast as? Int gives null both when null was written and when the stored value is
        // not an Int. A mismatched parcel therefore yields null fields instead of a
        // ClassCastException.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        title = parcel.readString()
        photo = parcel.readString()
        width = parcel.readValue(Int::class.java.classLoader) as? Int
        height = parcel.readValue(Int::class.java.classLoader) as? Int
        bookmarkId = parcel.readValue(Int::class.java.classLoader) as? Int
        bookmark = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }


    constructor(id: Int, title: String, photo: String, width: Int, height: Int, bookmarkId: Int, bookmark: Boolean) : this() {
        this.id = id
        this.title = title
        this.photo = photo
        this.width = width
        this.height = height
        this.bookmarkId = bookmarkId
        this.bookmark = bookmark
    }

    /**
     * Builds one "name : value" line per field, and a null field prints as the word null.
     */
    override fun toString(): String {
        return "id : ${this.id} \n" +
                "title : ${this.title} \n" +
                "photo : ${this.photo} \n" +
                "width : ${this.width} \n" +
                "height : ${this.height} \n" +
                "bookmarkId : ${this.bookmarkId} \n" +
                "bookmark : ${this.bookmark} \n"
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(photo)
        parcel.writeValue(width)
        parcel.writeValue(height)
        parcel.writeValue(bookmarkId)
        parcel.writeValue(bookmark)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Wallpaper> {
        override fun createFromParcel(parcel: Parcel): Wallpaper {
            return Wallpaper(parcel)
        }

        override fun newArray(size: Int): Array<Wallpaper?> {
            return arrayOfNulls(size)
        }
    }

}
