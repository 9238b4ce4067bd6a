/*
 * Sends one bookmark-management request. The constructor builds a Retrofit client, packs the four
 * ids into a form map and prepares a CommentApi.manageBookmark call without sending it. enqueue
 * then starts that call asynchronously and turns the reply into one CommentCallback event:
 * onSuccess with the body's status, or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BookmarkRequest(
    context: Context,
    userId: String,
    bookmarkId: String,
    bookmarkType: String,
    uniqueId: String,
    callBack: CommentCallback,
) {
    /**
     * Set once in init. A Retrofit Call can run only once, so a second enqueue on the same
     * instance throws IllegalStateException.
     */
    private var call: Call<JsonElement>? = null
    val callBack: CommentCallback = callBack

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.service-host.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        val params = HashMap<String?, String?>()
        params["userId"] = userId
        params["bookmarkId"] = bookmarkId
        params["bookmarkType"] = bookmarkType
        params["uniqueId"] = uniqueId

        val api: CommentApi = retrofit.create(CommentApi::class.java)
        call = api.manageBookmark(params)
    }

    fun enqueue(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // Cancelling the call that enqueue returns also lands here, so a cancel is
                // reported as onFailed(0) too.
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // Success needs a non-null body that has "status". onSuccess then gets
                // its int value as the code, plus the whole body.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
                } else {
                    // A non-2xx HTTP reply also arrives here, because Retrofit leaves body() null
                    // for it.
                    callBack.onFailed(0)
                }
            }

        })
        return call
    }
}
