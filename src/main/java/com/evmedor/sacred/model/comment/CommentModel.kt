/*
 * Models one comment with its author, like counts and nested replies, mapping JSON keys through
 * Gson's SerializedName annotations and writing itself to an Android Parcel. The Parcel
 * constructor and writeToParcel must agree field by field, including the ReplyModel list, which is
 * written and read through ReplyModel's own parcel code. visible, position and selected carry no
 * JSON key annotation, but they are parcelled alongside the server fields.
 */
package com.evmedor.sacred.model.comment

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class CommentModel() : Parcelable {
    /**
     * commentId is the only non-null string, which is what lets the Parcel constructor unwrap it
     * with !!.
     */
    @SerializedName("commentId")
    var commentId: String = ""

    @SerializedName("comment")
    var comment: String? = ""

    @SerializedName("type")
    var type: String? = ""

    @SerializedName("uniqueId")
    var uniqueId: String? = ""

    @SerializedName("userType")
    var userType: String? = ""

    @SerializedName("createdAt")
    var createdAt: String? = ""

    @SerializedName("updatedAt")
    var updatedAt: String? = ""

    @SerializedName("userId")
    var userId: String? = ""

    @SerializedName("firstName")
    var firstName: String? = ""

    @SerializedName("lastName")
    var lastName: String? = ""

    @SerializedName("userEmail")
    var userEmail: String? = ""

    @SerializedName("isLiked")
    var isLiked: Int? = 0

    @SerializedName("totalLikes")
    var totalLikes: Int? = 0

    /**
     * Starts as an empty list so the replies are never null; the Parcel constructor keeps that by
     * falling back to an empty list.
     */
    var replyList: ArrayList<ReplyModel> = arrayListOf()

    @SerializedName("totalReplies")
    var totalReplies: Int? = 0

    var visible : Boolean = true

    var position : Int = 0
    var selected : Boolean = false

    constructor(parcel: Parcel) : this() {
        // !! throws if the parcel held a null here; writeToParcel cannot produce one because
        // commentId is non-null.
        commentId = parcel.readString()!!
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
        // readValue returns the boxed value writeValue stored, including null; as? Int yields null
        // rather than throwing if the slot holds something else.
        isLiked = parcel.readValue(Int::class.java.classLoader) as? Int
        totalLikes = parcel.readValue(Int::class.java.classLoader) as? Int
        totalReplies = parcel.readValue(Int::class.java.classLoader) as? Int
        position = parcel.readInt()
        // Booleans travel as one byte, 1 or 0, and any non-zero byte reads back as true.
        selected = parcel.readByte() != 0.toByte()
        visible = parcel.readByte() != 0.toByte()
        replyList = parcel.createTypedArrayList(ReplyModel.CREATOR) ?: arrayListOf()
    }

    /**
     * Sets commentId from id; totalReplies is not taken here, so it stays 0 unless it is assigned
     * afterwards.
     */
    constructor(
        id: String,
        comment: String,
        type: String,
        uniqueId: String,
        userType: String,
        createdAt: String,
        updatedAt: String,
        userId: String,
        firstName: String,
        lastName: String,
        userEmail: String,
        isLiked: Int,
        totalLikes: Int,
        replyList: ArrayList<ReplyModel>,
        position: Int,
        selected: Boolean,
        visible: Boolean
    ) : this() {
        this.commentId = id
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
        this.isLiked = isLiked
        this.totalLikes = totalLikes
        this.replyList = replyList
        this.position = position
        this.selected = selected
        this.visible = visible
    }

    /**
     * The write order must mirror the Parcel constructor: eleven strings, three nullable Ints,
     * position, selected before visible, then the replies.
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
        parcel.writeValue(isLiked)
        parcel.writeValue(totalLikes)
        parcel.writeValue(totalReplies)
        parcel.writeInt(position)
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeByte(if (visible) 1 else 0)
        // writeTypedList writes each reply through ReplyModel.writeToParcel, matching
        // createTypedArrayList with ReplyModel.CREATOR on the read side.
        parcel.writeTypedList(replyList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommentModel> {
        override fun createFromParcel(parcel: Parcel): CommentModel {
            return CommentModel(parcel)
        }

        override fun newArray(size: Int): Array<CommentModel?> {
            return arrayOfNulls(size)
        }
    }
}
