/*
 * Requests a page of comments of one type, bounded by a last id and a first id, for a given unique
 * id, and delivers the JSON reply to a CommentCallback. The constructor passes the parameters
 * through emptyIfNull or zeroIfNull, logs them and creates the Retrofit call. send() enqueues the
 * call and returns it so the caller can cancel it.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import app.facebook.auth.zeroIfNull
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CommentListRequest2 {
    private var call: Call<JsonElement>? = null
    var callBack: CommentCallback
        private set

    /**
     * commentType has a default but is followed by parameters without one, so a caller that wants
     * the default must pass the rest by name.
     */
    constructor(context: Context, commentType: String = "daily_devotional",
                lastId: String,
                firstId: String, uniqueId: String, callBack: CommentCallback) {
        this.callBack = callBack
        val retrofit = Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true)).build()

        val map = HashMap<String?, String?>()
        map.put("commentType", commentType.emptyIfNull())
        map.put("lastId", lastId.zeroIfNull())
        map.put("firstId", firstId.zeroIfNull())
        map.put("uniqueId", uniqueId.zeroIfNull())
        // A fixed literal, sent with every list request whatever the other arguments are.
        map.put("version", "1.10")
        AppHelper.utils.logParams("Comment List API :", map)
        call = retrofit.create(CommentApi::class.java).getCommentsByMap(map)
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
        return call
    }
}
