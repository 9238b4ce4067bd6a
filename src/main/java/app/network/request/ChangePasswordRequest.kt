/*
 * Prepares a change-password call for a user from the current and new passwords plus an isNative
 * flag, and sends it asynchronously when send() is called. The reply comes down to one of two
 * outcomes on the CommentCallback: onSuccess with the integer from the body's status field and the
 * whole body, or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChangePasswordRequest {
    private var call: Call<JsonElement>? = null
    var callBack:CommentCallback
        private set

    constructor(context: Context, userId: String, currentPassword: String,
                newPassword: String, isNative: String, callBack: CommentCallback) {
        this.callBack = callBack
        val retrofit =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/").addConverterFactory(GsonConverterFactory.create())
                    .client(HttpClientFactory.getOkHttpClient(context, true)).build()
        val map = HashMap<String?, String?>()
        map.put("userId", userId)
        map.put("currentPassword", currentPassword)
        map.put("newPassword", newPassword)
        map.put("isNative", isNative)
        call = retrofit.create(CommentApi::class.java).changePassword(map)

    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // Retrofit gives a null body for non-2xx replies. So HTTP errors, bodies without a
                // status field and network failures all reach onFailed with the same 0.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    val status = response.body()!!.asJsonObject.get("status")
                    val statusCode = status.asInt
                    callBack.onSuccess(statusCode, response.body()!!)
                } else {
                    callBack.onFailed(0)
                }
            }
        })
        return call
    }
}
