/*
 * Pairs a color string with a nullable selection flag and parcels both in a fixed order.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class Color() : Parcelable {
    var color: String? = ""
    var isSelected: Boolean? = false

    constructor(
        color: String,
        isSelected: Boolean
    ) : this() {
        this.color = color
        this.isSelected = isSelected
    }

    constructor(parcel: Parcel) : this() {
        color = parcel.readString()
        // readValue reads back the type tag written by writeValue, so a null flag comes back as
        // null, and the safe cast also gives null rather than throwing if the slot holds another
        // type.
        isSelected = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeValue(isSelected)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Color> {
        override fun createFromParcel(parcel: Parcel): Color {
            return Color(parcel)
        }

        override fun newArray(size: Int): Array<Color?> {
            return arrayOfNulls(size)
        }
    }
}
