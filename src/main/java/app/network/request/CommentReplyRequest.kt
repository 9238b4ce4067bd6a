/*
 * Posts a comment or reply through CommentApi.manageComment. The constructor gathers the user,
 * comment, parent comment, type, text, action and unique id into a form map, adds a fixed version,
 * logs the map and prepares the call. enqueue sends it and reports through CommentCallback, giving
 * onSuccess the body's status or giving onFailed 0.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CommentReplyRequest(
    context: Context, userId: String,
    commentId: String, parentCommentId: String,
    commentType: String, comment: String,
    action: String, uniqueId: String,
    callBack: CommentCallback
) {
    /**
     * Assigned in init, so enqueue always has a call to start, but it must be enqueued at most
     * once.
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
        params["userId"] = userId.emptyIfNull()
        params["commentId"] = commentId.emptyIfNull()
        params["parentCommentId"] = parentCommentId.emptyIfNull()
        params["commentType"] = commentType.emptyIfNull()
        params["comment"] = comment.emptyIfNull()
        params["action"] = action.emptyIfNull()
        params["uniqueId"] = uniqueId.emptyIfNull()
        // Every request from this class sends this same value, whatever the caller passes.
        params["version"] = "1.10"

        // This runs before the call is created, so the map reaches logParams even when the request
        // later fails.
        AppHelper.utils.logParams("ManagecommentAPI :", params)

        val api: CommentApi = retrofit.create(CommentApi::class.java)
        // This uses manageComment, not manageCommentByMap.
        call = api.manageComment(params)
    }

    fun enqueue(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject
                        .has("status")
                ) {
                    callBack.onSuccess(response.body()!!.asJsonObject.get("status").asInt, response.body()!!)

                } else {
                    // onFailed always gets 0 here and in onFailure, so a caller cannot tell a
                    // network error from a body that lacks status.
                    callBack.onFailed(0)
                }
            }
        })
        return call
    }

}
