/*
 * Fetches the chapter list page by page: the constructor builds one Retrofit call with userId and
 * lastId, and send enqueues it and reports through CommentCallback. Replies with a status field
 * reach onSuccess with its integer value and the whole body; a missing body, a body without status
 * and a transport failure all reach onFailed(0), so 0 does not tell them apart.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChapterListRequest {

    private var call: Call<JsonElement>? = null
    var callBack: CommentCallback
        private set

    /**
     * Fetching again with another lastId needs a new instance, since each Call can be enqueued
     * only once.
     */
    constructor(context: Context, userId: String, lastId: String, callBack: CommentCallback) {
        this.callBack = callBack
        // Builds its own Retrofit instead of using apiService; the client still redirects calls
        // when HttpClientFactory.baseUrl is set.
        val retrofit = Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
            .addConverterFactory(GsonConverterFactory.create()).client(HttpClientFactory.getOkHttpClient(context, true))
            .build()
        val map = HashMap<String?, String?>()
        map.put("userId", userId)
        map.put("lastId", lastId)
        call = retrofit.create(CommentApi::class.java).getChapterList(map)

    }

    fun send(): Call<JsonElement>? {
        // Cancelling the returned Call, for example when a screen closes, still calls onFailed(0).
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // Expects a JSON object body with a numeric status; anything else without status
                // reports 0.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    val status = response.body()!!.asJsonObject.get("status")
                    // Example: a body of {"status": 1} gives statusCode 1, passed on with the full
                    // body.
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
