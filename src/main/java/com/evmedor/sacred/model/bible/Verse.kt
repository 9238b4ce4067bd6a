/*
 * Holds one numbered verse's text and whether it is selected, parcelable so verses can be passed
 * between Android components.
 */
package com.evmedor.sacred.model.bible

import android.os.Parcel
import android.os.Parcelable

class Verse() : Parcelable {
    var verseNo: Int? = 0
    var verseText: String? = ""
    var isSelect: Boolean? = false

    constructor(parcel: Parcel) : this() {
        // writeValue and readValue keep nulls for the boxed Int and Boolean; fields are read in
        // the order verseNo, verseText, isSelect that writeToParcel uses.
        verseNo = parcel.readValue(Int::class.java.classLoader) as? Int
        verseText = parcel.readString()
        isSelect = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(verseNo)
        parcel.writeString(verseText)
        parcel.writeValue(isSelect)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Verse> {
        override fun createFromParcel(parcel: Parcel): Verse {
            return Verse(parcel)
        }

        override fun newArray(size: Int): Array<Verse?> {
            return arrayOfNulls(size)
        }
    }
}
