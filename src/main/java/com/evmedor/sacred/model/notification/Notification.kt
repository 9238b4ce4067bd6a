/*
 * Holds one notification record so it can be passed between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel go through the nine fields in one shared order. The
 * nested NotificationData is written and read through its own Parcelable code, and CREATOR is what
 * the framework calls to rebuild instances.
 */
package com.evmedor.sacred.model.notification

import android.os.Parcel
import android.os.Parcelable

class Notification() : Parcelable
{
    var userId: String? = ""
    var notificationMessage: String? = ""
    var notificationDateTime: String? = ""
    var type: String? = ""
    var uniqueId: String? = ""
    var notificationData: NotificationData? = NotificationData()
    var notificationId: String? = ""
    var isRead: Int? = 0
    var userNotificationId: String? = ""


    // Reads the fields in exactly the order writeToParcel writes them; changing the order in one
    // without the other shifts every later read.
    constructor(parcel: Parcel) : this() {
        userId = parcel.readString()
        notificationMessage = parcel.readString()
        notificationDateTime = parcel.readString()
        type = parcel.readString()
        uniqueId = parcel.readString()
        notificationData = parcel.readParcelable(NotificationData::class.java.classLoader)
        notificationId = parcel.readString()
        // readValue returns a boxed value or null, and the safe cast leaves isRead null rather
        // than throwing when the stored value is not an Int.
        isRead = parcel.readValue(Int::class.java.classLoader) as? Int
        userNotificationId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(notificationMessage)
        parcel.writeString(notificationDateTime)
        parcel.writeString(type)
        parcel.writeString(uniqueId)
        parcel.writeParcelable(notificationData, flags)
        parcel.writeString(notificationId)
        parcel.writeValue(isRead)
        parcel.writeString(userNotificationId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel): Notification {
            return Notification(parcel)
        }

        override fun newArray(size: Int): Array<Notification?> {
            return arrayOfNulls(size)
        }
    }
}
