/*
 * Describes one video item with its media paths, timing strings, dimensions and bookmark state,
 * and carries it through a Parcel. The ints are written with writeInt, so id, width, height and
 * bookmarkId always come back as numbers, and they default to 0 when never set. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. WallpaperVideo
 * parcels lists of this class through CREATOR, so any change to this format changes that one too.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class Video() : Parcelable {

    var id = 0
    var title: String? = ""
    var video: String? = ""
    var photo: String? = ""
    var videoTime: String? = ""
    var extension: String? = ""
    var totalTime: String? = ""
    var width = 0
    var height = 0
    var bookmarkId = 0
    var bookmark = false

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()
        video = parcel.readString()
        photo = parcel.readString()
        videoTime = parcel.readString()
        extension = parcel.readString()
        totalTime = parcel.readString()
        width = parcel.readInt()
        height = parcel.readInt()
        bookmarkId = parcel.readInt()
        // The Boolean travels as a single byte. True is written as 1 and false as 0, and any
        // nonzero byte reads back as true.
        bookmark = parcel.readByte() != 0.toByte()
    }

    /**
     * Here width and height come before videoTime, unlike in the parcel order; parameter order
     * does not affect parceling.
     */
    constructor(id: Int, title: String, video: String, photo: String, width: Int, height: Int, videoTime: String, extension: String, totalTime: String, bookmarkId: Int, bookmark: Boolean) : this() {
        this.id = id
        this.title = title
        this.video = video
        this.photo = photo
        this.width = width
        this.height = height
        this.videoTime = videoTime
        this.extension = extension
        this.totalTime = totalTime
        this.bookmarkId = bookmarkId
        this.bookmark = bookmark
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(video)
        parcel.writeString(photo)
        parcel.writeString(videoTime)
        parcel.writeString(extension)
        parcel.writeString(totalTime)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(bookmarkId)
        parcel.writeByte(if (bookmark) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            return Video(parcel)
        }

        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }

}
