/*
 * The constructor builds a call that sends the userId and push token to updatePushToken.
 * enqueueRequest() passes that call and callBack to enqueueWithStatus and returns what it gives
 * back.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call

/** push_token: stores the device's push token for the user. */
class PushTokenRequest(context: Context, userId: String, pushToken: String, private val callBack: CommentCallback) {
    private val call = apiService(context).updatePushToken(mapOf<String?, String?>("userId" to userId, "pushToken" to pushToken))

    fun enqueueRequest(): Call<JsonElement>? = call.enqueueWithStatus(callBack)
}
