/*
 * Holds a set of file paths, a limit string and lists of devotional, chapter overview, study guide
 * and notification items, and lets it pass between Android components as a Parcelable. The parcel
 * constructor and writeToParcel handle the fields in the same order: the four strings, then the
 * nested notificationFilePath. The lists are not written to the parcel, so an instance rebuilt
 * through CREATOR starts with empty lists.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable
import com.evmedor.sacred.model.notification.Notification
import com.evmedor.sacred.model.notification.NotificationFilePath

class MasterModel() : Parcelable {

    var thumbPath: String? = ""
    var bigPath: String? = ""
    var limit: String? = ""
    var pdfPath: String? = ""
    var dailyDevotionalArrayList = ArrayList<DailyDevotional>()
    var chapterOverviewArrayList: ArrayList<ChapterOverview> = ArrayList<ChapterOverview>()
    var inductiveStudyGuideArrayList: ArrayList<InductiveStudyGuide> = ArrayList<InductiveStudyGuide>()
    var notificationList: ArrayList<Notification> = ArrayList<Notification>()
    var notificationFilePath = NotificationFilePath()

    constructor(parcel: Parcel) : this() {
        thumbPath = parcel.readString()
        bigPath = parcel.readString()
        limit = parcel.readString()
        pdfPath = parcel.readString()
        // notificationFilePath is non-nullable, so writeToParcel always writes an object at this
        // position. The !! throws only for a parcel that holds null here.
        notificationFilePath = parcel.readParcelable(NotificationFilePath::class.java.classLoader)!!
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbPath)
        parcel.writeString(bigPath)
        parcel.writeString(limit)
        parcel.writeString(pdfPath)
        parcel.writeParcelable(notificationFilePath, flags);
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MasterModel> {
        override fun createFromParcel(parcel: Parcel): MasterModel {
            return MasterModel(parcel)
        }

        override fun newArray(size: Int): Array<MasterModel?> {
            return arrayOfNulls(size)
        }
    }

}
