/*
 * Builds notification_listing at construction with the userId stored in AppPreferences, not a
 * parameter; enqueueRequest reports the status or onFailed(0).
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppPreferences
import com.google.gson.JsonElement
import retrofit2.Call

/** notification_listing: the signed-in user's notifications. */
class NotificationListRequest(context: Context, private val callBack: CommentCallback) {
    private val call = apiService(context).getNotificationList(mapOf<String?, String?>("userId" to AppPreferences(context).userId))

    fun enqueueRequest(): Call<JsonElement>? = call.enqueueWithStatus(callBack)
}
