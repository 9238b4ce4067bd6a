/*
 * Represents a note record whose eight fields are all nullable strings, built either from values
 * or from a Parcel. writeToParcel and the parcel constructor share one field order: id, title,
 * description, status, createdAt, type, color, updatedAt. That order differs from the
 * eight-argument constructor's parameter order, and only the two parcel methods have to agree with
 * each other.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class Notes() : Parcelable {
    var id: String? = ""
    var title: String? = ""
    var description: String? = ""
    var status: String? = ""
    var createdAt: String? = ""
    var type: String? = ""
    var color: String? = ""
    var updatedAt: String? = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        status = parcel.readString()
        createdAt = parcel.readString()
        type = parcel.readString()
        color = parcel.readString()
        updatedAt = parcel.readString()
    }


    constructor(id: String, title: String, description: String, status: String, type: String, color: String, createdAt: String, updatedAt: String) : this() {
        this.id = id
        this.title = title
        this.description = description
        this.status = status
        this.type = type
        this.color = color
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    /**
     * Sets only four fields, so status, type, color and updatedAt keep their initial empty
     * strings.
     */
    constructor(id: String, title: String, description: String, createdAt: String) : this() {
        this.id = id
        this.title = title
        this.description = description
        this.createdAt = createdAt
    }

    /**
     * A new field must go in at the same position here and in the parcel constructor; otherwise
     * every later read shifts onto the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(status)
        parcel.writeString(createdAt)
        parcel.writeString(type)
        parcel.writeString(color)
        parcel.writeString(updatedAt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Notes> {
        override fun createFromParcel(parcel: Parcel): Notes {
            return Notes(parcel)
        }

        override fun newArray(size: Int): Array<Notes?> {
            return arrayOfNulls(size)
        }
    }

}
