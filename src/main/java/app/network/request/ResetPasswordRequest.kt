/*
 * Submits a password reset for an email using a token and a new password, and reports the server's
 * reply to a CommentCallback. The constructor builds the call with the client flag set to false
 * and adds a fixed version field. send() enqueues the call once and returns it.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ResetPasswordRequest {
    private var call: Call<JsonElement>? = null
    /**
     * Read-only after construction. The anonymous Callback in send() reads it when the reply
     * arrives.
     */
    val callBack: CommentCallback

    constructor(context: Context, email: String, token: String,
                password: String, callBack: CommentCallback) {
        this.callBack = callBack
        val retrofit =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/").addConverterFactory(GsonConverterFactory.create())
                    .client(HttpClientFactory.getOkHttpClient(context, false)).build()
        val map = HashMap<String?, String?>()
        map.put("email", email)
        map.put("token", token)
        map.put("password", password)
        map.put("version", "1.10")
        call = retrofit.create(CommentApi::class.java).resetPassword(map)

    }

    fun send(): Call<JsonElement>? {
        // Retrofit on Android runs these callbacks on the main thread, so the CommentCallback can
        // touch the UI directly.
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
        return call
    }
}
