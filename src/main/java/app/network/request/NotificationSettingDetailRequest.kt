/*
 * Builds the settings detail call for userId at construction; enqueueRequest sends it and reports
 * the reply's status with its body, or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call

/** notification_setting_detail: the user's six notification switches. */
class NotificationSettingDetailRequest(context: Context, userId: String, private val callBack: CommentCallback) {
    private val call = apiService(context).getNotificationSettingDetail(mapOf<String?, String?>("userId" to userId))

    fun enqueueRequest(): Call<JsonElement>? = call.enqueueWithStatus(callBack)
}
