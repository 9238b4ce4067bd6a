/*
 * Models one reply under a comment, with the same author and like fields as CommentModel but no
 * nested replies, reply count or selected flag. It maps JSON keys through Gson's SerializedName
 * annotations, and it is parcelled both on its own and inside CommentModel's reply list. The
 * Parcel constructor must read fifteen values in exactly the order writeToParcel writes them:
 * eleven strings, two nullable Ints, position, then visible.
 */
package com.evmedor.sacred.model.comment

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ReplyModel() : Parcelable {
    /**
     * Non-null, unlike the other strings, so the Parcel constructor can assert it with !!.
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
     * Defaults to true, has no JSON key annotation, and is parcelled as a single byte after
     * position.
     */
    var visible: Boolean = true

    var position: Int = 0

    constructor(parcel: Parcel) : this() {
        // Throws if the parcel held null at this slot, which writeToParcel never writes since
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
        // readValue restores the boxed Int or null written by writeValue; the safe cast turns any
        // other type into null instead of throwing.
        isLiked = parcel.readValue(Int::class.java.classLoader) as? Int
        totalLikes = parcel.readValue(Int::class.java.classLoader) as? Int
        position = parcel.readInt()
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        visible = parcel.readByte() != 0.toByte()
    }

    /**
     * The id parameter fills commentId; every other parameter fills the field of its name.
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
        position: Int,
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
        this.position = position
        this.visible = visible
    }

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
        // position goes as a plain int and visible as a byte, last, matching the final two reads
        // in the Parcel constructor; a field added here must be read at the same point there.
        parcel.writeInt(position)
        parcel.writeByte(if (visible) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReplyModel> {
        override fun createFromParcel(parcel: Parcel): ReplyModel {
            return ReplyModel(parcel)
        }

        override fun newArray(size: Int): Array<ReplyModel?> {
            return arrayOfNulls(size)
        }
    }
}
