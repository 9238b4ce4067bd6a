/*
 * Holds the thumbnail and full-size image strings of one chapter overview, mapped from the JSON
 * keys thumb and big, and parcelled inside ChapterOverview's image list.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ChapterOverviewImages() : Parcelable {
    @SerializedName("thumb")
    var thumbImage : String? = ""

    @SerializedName("big")
    var bigImage : String? = ""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Thumb is written before big, and the Parcel constructor reads them in that same order,
        // so swapping either side would swap the two values.
        parcel.writeString(thumbImage)
        parcel.writeString(bigImage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterOverviewImages> {
        override fun createFromParcel(parcel: Parcel): ChapterOverviewImages {
            return ChapterOverviewImages(parcel)
        }

        override fun newArray(size: Int): Array<ChapterOverviewImages?> {
            return arrayOfNulls(size)
        }
    }

    constructor(
        thumbImage: String,
        bigImage : String
    ) : this() {
        this.thumbImage = thumbImage
        this.bigImage = bigImage
    }

    constructor(parcel: Parcel) : this() {
        thumbImage = parcel.readString()
        bigImage = parcel.readString()

    }
}
