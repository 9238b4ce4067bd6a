/*
 * Fetches one page of daily devotionals for a user, with the position passed as offset, and
 * reports the result through a CommentCallback. The constructor logs the parameter map and builds
 * the call. send() enqueues it and maps the reply to a status code.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DevotionalList(
    context: Context,
    userId: String,
    offset: String,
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
        // offset is sent exactly as the caller gives it, as a string; no parsing or range check is
        // done here.
        map["offset"] = offset


        // The map is logged before the call is built, so the logged values are the ones sent.
        AppHelper.logParams("DailyDevotionalList", map)
        call = retrofitCall.create(CommentApi::class.java).getDailyDevotionalList(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // On Android, Retrofit delivers this callback on the main thread by default, so
                // callBack may touch views. Only a body carrying "status" counts as a reply.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
                } else {
                    callBack.onFailed(0)
                }
            }
        })
        return call
    }
}
