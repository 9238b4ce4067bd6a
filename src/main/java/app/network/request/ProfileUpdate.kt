/*
 * Sends a user's new first and last name to the server and relays the reply's status to a
 * CommentCallback. The constructor only prepares the Call. send() enqueues it, and the result
 * arrives later on the callback.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ProfileUpdate(
    context: Context,
    userId: String,
    firstName: String,
    lastName: String,
    val callBack: CommentCallback
) {
    private var call: Call<JsonElement>? = null

    init {
        val retrofitCall =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context, true)).build()

        val map = HashMap<String?, String?>()
        map["userId"] = userId
        map["firstName"] = firstName
        // The names go as two separate fields, not joined; empty strings are sent as they are.
        map["lastName"] = lastName

        call = retrofitCall.create(CommentApi::class.java).updateProfile(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // A body of {"status":0} still runs onSuccess, with 0. onFailed is reserved for a
                // missing body or a body without "status".
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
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
        // A caller that keeps the returned Call can cancel it; the cancel ends in onFailure and so
        // in onFailed(0).
        return call
    }
}
