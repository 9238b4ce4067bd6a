/*
 * Submits a contact inquiry for a user and reports the outcome through a CommentCallback. The
 * constructor gathers the fields into a map and prepares the CommentApi call. send() enqueues that
 * call and routes the reply to onSuccess or onFailed.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ContactForm(
    context: Context,
    userId: String,
    firstName: String,
    lastName: String,
    email: String,
    phone: String,
    message: String,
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
        // The two names are joined with one space, so "Ana" and "" become "Ana " with a trailing
        // space.
        map["name"] = "$firstName $lastName"
        map["email"] = email
        map["phone"] = phone
        map["message"] = message

        call = retrofitCall.create(CommentApi::class.java).sendContactInquiry(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // For a body {"status":1}, onSuccess gets 1 and the whole body. An HTTP error
                // leaves body() null under Retrofit, so it ends in onFailed(0). A body that is not
                // a JSON object makes asJsonObject throw instead.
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
        return call
    }
}
