/*
 * Sends an email address with its verification token to the server and reports the reply's status
 * through a CommentCallback. Alongside the two inputs, the constructor adds fixed device and
 * version fields and prepares the call. send() enqueues that call.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class EmailTokenVerify(
    context: Context,
    email: String,
    token: String,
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
        map["token"] = token
        // device and version are fixed strings, so every request from this class carries the same
        // two values.
        map["device"] = "android"
        map["version"] = "1.10"


        call = retrofitCall.create(CommentApi::class.java).verifyEmail(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
                } else {
                    // A reply without "status" cannot be told apart from a network failure: both
                    // reach onFailed with 0.
                    callBack.onFailed(0)
                }
            }

            // Any transport failure, including a cancel through the Call returned by send(), lands
            // here as onFailed(0).
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

        })
        return call
    }
}
