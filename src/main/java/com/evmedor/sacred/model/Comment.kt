/*
 * Carries one comment's text, type, unique id, user type, created and updated times, and the user
 * id, first and last name and email, all as nullable strings that travel between components as a
 * Parcelable. The eleven-argument constructor fills every field for code that builds comments
 * directly. writeToParcel and the Parcel constructor must keep the same eleven-field order,
 * because a Parcel stores values by position with no keys.
 */
package com.evmedor.sacred.model

import android.os.Parcel
import android.os.Parcelable

class Comment() : Parcelable {
    var commentId: String? = ""
    var comment: String? = ""
    var type: String? = ""
    var uniqueId: String? = ""
    var userType: String? = ""
    var createdAt: String? = ""
    var updatedAt: String? = ""
    var userId: String? = ""
    var firstName: String? = ""
    var lastName: String? = ""
    var userEmail: String? = ""
    /**
     * Each field goes in as a string or a null marker, so null fields survive the round trip
     * unchanged.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(commentId)
        parcel.writeString(comment)
        parcel.writeString(type)
        parcel.writeString(uniqueId)
        parcel.writeString(userType)
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        parcel.writeString(userId)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(userEmail)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The arguments are non-null here, but the fields stay nullable because the Parcel constructor
     * can put null into any of them.
     */
    constructor(
        commentId: String,
        comment: String,
        type: String,
        uniqueId: String,
        userType: String,
        createdAt: String,
        updatedAt: String,
        userId: String,
        firstName: String,
        lastName: String, userEmail: String
    ) : this() {
        this.commentId = commentId
        this.comment = comment
        this.type = type
        this.uniqueId = uniqueId
        this.userType = userType
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        this.userId = userId
        this.firstName = firstName
        this.lastName = lastName
        this.userEmail = userEmail
    }

    /**
     * Reads in exactly the write order, so a new field must be inserted at the same position on
     * both sides.
     */
    constructor(parcel: Parcel) : this() {
        commentId = parcel.readString()
        comment = parcel.readString()
        type = parcel.readString()
        uniqueId = parcel.readString()
        userType = parcel.readString()
        createdAt = parcel.readString()
        updatedAt = parcel.readString()
        userId = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        userEmail = parcel.readString()
    }
}
