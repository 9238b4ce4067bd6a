/*
 * Bundles media paths, a video URL, an int limit, and lists of Wallpaper and Video items so the
 * whole set can pass through a Parcel. The lists are written with writeTypedList and rebuilt with
 * createTypedArrayList. Each element goes through its own class's writeToParcel and CREATOR, so a
 * change to either element's format changes this format too.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class WallpaperVideo() : Parcelable {
    var thumbPath: String? = ""
    var bigPath: String? = ""
    var videoUrl: String? = ""
    var limit = 0
    var wallpaperList: ArrayList<Wallpaper> = ArrayList<Wallpaper>()
    var videoList: ArrayList<Video> = ArrayList<Video>()

    constructor(parcel: Parcel) : this() {
        thumbPath = parcel.readString()
        bigPath = parcel.readString()
        videoUrl = parcel.readString()
        // The read order matches writeToParcel: the three strings, limit as a plain int, then the
        // two lists.
        limit = parcel.readInt()
        // createTypedArrayList returns null only for a list written as null. writeToParcel always
        // writes non-null lists, so the empty-list fallback covers only parcels written some other
        // way.
        wallpaperList = parcel.createTypedArrayList(Wallpaper.CREATOR) ?: ArrayList()
        videoList = parcel.createTypedArrayList(Video.CREATOR) ?: ArrayList()
    }

    constructor(thumbPath: String, bigPath: String, videoUrl: String, limit: Int, wallpaperList: ArrayList<Wallpaper>, videoList: ArrayList<Video>) : this() {
        this.thumbPath = thumbPath
        this.bigPath = bigPath
        this.videoUrl = videoUrl
        this.limit = limit
        // The caller's list objects are stored as they are, not copied. Later changes the caller
        // makes to those lists show up in this instance.
        this.wallpaperList = wallpaperList
        this.videoList = videoList
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbPath)
        parcel.writeString(bigPath)
        parcel.writeString(videoUrl)
        parcel.writeInt(limit)
        parcel.writeTypedList(wallpaperList)
        parcel.writeTypedList(videoList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WallpaperVideo> {
        override fun createFromParcel(parcel: Parcel): WallpaperVideo {
            return WallpaperVideo(parcel)
        }

        override fun newArray(size: Int): Array<WallpaperVideo?> {
            return arrayOfNulls(size)
        }
    }


}
