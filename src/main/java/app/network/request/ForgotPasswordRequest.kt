/*
 * Sends a forgot-password request for an email address and passes the outcome to a
 * CommentCallback. Unlike the other requests here, it uses a primary constructor with an init
 * block. It builds its HTTP client with getOkHttpClient(context, false), the same flag the reset
 * and sign-up requests pass.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ForgotPasswordRequest(
    context: Context,
    email: String,
    val callBack: CommentCallback
) {
    private var call: Call<JsonElement>? = null

    init {
        val retrofitCall =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context, false)).build()

        val map = HashMap<String?, String?>()
        map["email"] = email
        map["version"] = "1.10"


        call = retrofitCall.create(CommentApi::class.java).forgotPassword(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    // The status field is read with asInt, so it must be a JSON number or a
                    // numeric string for Gson to convert it.
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
                } else {
                    callBack.onFailed(0)
                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

        })
        return call
    }
}
