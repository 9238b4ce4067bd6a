/*
 * Marks a user's notification as read or unread on the server. It builds an update call from the
 * user, notification, type and unique ids, then sends it asynchronously with send(). Results come
 * back through the CommentCallback given to the constructor, and every failure is reported as
 * onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationReadRequest {
    private var call: Call<JsonElement>? = null
    var callBack:CommentCallback
        private set

    constructor(context: Context, userId: String, notificationId: String, type: String, uniqueId: String, isRead:Int, callBack: CommentCallback)
    {
        this.callBack=callBack
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.appserver.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        val map = HashMap<String?, String?>()
        map.put("userId", userId)
        map.put("notificationId", notificationId)
        map.put("type", type)
        map.put("uniqueId", uniqueId)
        // The map holds only strings, so isRead is sent as its decimal text; for example, 1
        // becomes "1".
        map.put("isRead",isRead.toString())
        call = retrofit.create(CommentApi::class.java).updateUserNotification(map)

    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    val status = response.body()!!.asJsonObject.get("status")
                    val statusCode = status.asInt
                    callBack.onSuccess(statusCode, response.body()!!)

                } else {
                    callBack.onFailed(0)
                }
            }

        })
        // Returning the enqueued call lets the caller cancel it, for instance when the screen that
        // made it goes away.
        return call
    }
}
