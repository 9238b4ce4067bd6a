/*
 * Holds one chapter overview that Gson fills from JSON through the SerializedName keys, and passes
 * it between Android components as a Parcelable. The secondary constructors build an instance
 * either in code or from a Parcel. writeToParcel and the Parcel constructor must visit the fields
 * in the same order, ending with the image list.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ChapterOverview() : Parcelable {
    @SerializedName("id")
    var id: String? = ""

    @SerializedName("title")
    var title: String? = ""

    @SerializedName("description")
    var description: String? = ""

    @SerializedName("bookmark")
    var bookmark: String? = ""

    @SerializedName("created_at")
    var createdat: String? = ""

    /**
     * Has no SerializedName, so Gson matches it by the field name itself, and it keeps "0" when
     * that key is absent.
     */
    var bookmarkId : String? = "0"

    @SerializedName("overview_images")
    var chapterOverviewImagesList  = ArrayList<ChapterOverviewImages>()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(bookmark)
        parcel.writeString(createdat)
        parcel.writeString(bookmarkId)
        // Written last; each image is flattened by ChapterOverviewImages.writeToParcel, so the
        // reader must rebuild the list with that class's CREATOR.
        parcel.writeTypedList(chapterOverviewImagesList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterOverview> {
        override fun createFromParcel(parcel: Parcel): ChapterOverview {
            return ChapterOverview(parcel)
        }

        override fun newArray(size: Int): Array<ChapterOverview?> {
            return arrayOfNulls(size)
        }
    }

    constructor(
        id: String,
        title: String,
        description: String,
        bookmark: String,
        created_at: String,
        bookmarkId: String,
        chapterOverviewImagesList: ArrayList<ChapterOverviewImages>

    ) : this() {
        this.id = id
        this.title = title
        this.description = description
        this.bookmark = bookmark
        this.createdat = created_at
        this.bookmarkId = bookmarkId
        this.chapterOverviewImagesList = chapterOverviewImagesList
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        bookmark = parcel.readString()
        createdat = parcel.readString()
        bookmarkId = parcel.readString()
        // The elvis fallback keeps the list non-null if the parcel held a null list marker.
        chapterOverviewImagesList = parcel.createTypedArrayList(ChapterOverviewImages.CREATOR) ?: ArrayList()
    }
}
