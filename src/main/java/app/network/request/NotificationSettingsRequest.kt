/*
 * Sends one key and value for userId as a settings update, built at construction; enqueueRequest
 * reports the integer status and body, or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call

/** notification_setting_update: saves one notification switch. */
class NotificationSettingsRequest(
    context: Context, userId: String, key: String, value: String, private val callBack: CommentCallback
) {
    private val call = apiService(context).updateNotificationSetting(mapOf<String?, String?>("userId" to userId, "key" to key, "value" to value))

    fun enqueueRequest(): Call<JsonElement>? = call.enqueueWithStatus(callBack)
}
