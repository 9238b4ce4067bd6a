/*
 * Builds a bookmark-list call from a user id, bookmark type and last id at construction, then
 * sends it asynchronously through send(). The constructor only prepares the Retrofit call, and
 * nothing goes on the network until send() enqueues it. The result reaches the supplied
 * CommentCallback as onSuccess with the body's status, or as onFailed(0).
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

class BookmarkListRequest {
    /**
     * Set once by the constructor, so the safe call in send() always proceeds. A Retrofit Call may
     * be enqueued only once, so a second send() on the same instance throws.
     */
    private var call: Call<JsonElement>? = null
    var callBack:CommentCallback
        private set

    constructor(context: Context, userId: String, bookmarkType: String, lastId: String, callBack: CommentCallback)
    {
        this.callBack=callBack
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.appserver.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        val map = HashMap<String?, String?>()
        map.put("userId", userId)
        map.put("bookmarkType", bookmarkType)
        map.put("lastId", lastId)
        AppHelper.utils.logParams("BookmarkList", map)
        call = retrofit.create(CommentApi::class.java).getBookmarkList(map)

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
