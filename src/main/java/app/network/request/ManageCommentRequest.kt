/*
 * Sends a comment-management request through CommentApi.manageCommentByMap. The constructor fills
 * a form map from the comment id, text, action, user, unique id and comment type, adds version
 * "1.10", logs the map and prepares the call. enqueue then sends the call once and maps the reply
 * to CommentCallback: onSuccess with the status value, or onFailed(0).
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

/**
 * commentType comes last and has a default, so callers that omit it send "daily_devotional". Other
 * callers pass it by name or in last place.
 */
class ManageCommentRequest(
    context: Context,
    commentId: String,
    comment: String,
    action: String,
    userId: String,
    uniqueId: String,
    callBack: CommentCallback,
    commentType: String = "daily_devotional",
) {
    private var call: Call<JsonElement>? = null
    val callBack: CommentCallback = callBack

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.service-host.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        val params = HashMap<String?, String?>()
        params["commentType"] = commentType.emptyIfNull()
        params["commentId"] = commentId.emptyIfNull()
        params["comment"] = comment.emptyIfNull()
        params["action"] = action.emptyIfNull()
        params["userId"] = userId.emptyIfNull()
        params["uniqueId"] = uniqueId.emptyIfNull()
        params["version"] = "1.10"

        AppHelper.utils.logParams("Managecomment API :", params)


        val api: CommentApi = retrofit.create(CommentApi::class.java)
        // This goes through manageCommentByMap, while CommentReplyRequest sends a similar map
        // through manageComment.
        call = api.manageCommentByMap(params)
    }

    fun enqueue(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // This is reached on network errors and when the call returned by enqueue is
                // cancelled. No status is available, so 0 is sent.
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // Success needs a non-null body that has "status". The code passed on is its int
                // value.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
                } else {
                    // For example, a 200 reply of {"message":"ok"} has no status and lands here,
                    // while {"status":0} reaches onSuccess with 0.
                    callBack.onFailed(0)
                }
            }

        })
        return call
    }

}
