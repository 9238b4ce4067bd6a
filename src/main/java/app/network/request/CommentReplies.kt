/*
 * Builds a request for the replies under one parent comment and sends it asynchronously, turning
 * the server's reply into a status code for a CommentCallback. The constructor does all the setup:
 * it fills a parameter map, logs it through two loggers and creates the CommentApi call. send()
 * then enqueues that call. The Call is kept in a single field, so each instance serves exactly one
 * request.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import app.facebook.auth.emptyIfNull
import app.facebook.auth.logging.ApiLogger
import app.facebook.auth.zeroIfNull
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CommentReplies(
    context: Context,
    commentType: String,
    lastId: String,
    firstId: String,
    userId: String,
    parentCommentId: String,
    val callBack: CommentCallback
) {
    private var call: Call<JsonElement>? = null

    init {
        val retrofitCall =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context,true)).build()

        val map = HashMap<String?, String?>()
        map["commentType"] = commentType.emptyIfNull()
        map["lastId"] = lastId.zeroIfNull()
        map["firstId"] = firstId.zeroIfNull()
        map["version"] = "1.10"
        map["commentId"] = parentCommentId.zeroIfNull()
        map["userId"] = userId.zeroIfNull()

        var name = "GetCommentRepliesListNewApiListAPI"
        ApiLogger.log(map,name)
        AppHelper.logParams("$name :", map)
        // The Call is only created here, not run; nothing goes over the network until send()
        // enqueues it.
        call = retrofitCall.create(CommentApi::class.java).getCommentReplies(map)
    }

    /**
     * Returns the same Call so the caller can cancel it; a Retrofit Call runs only once, so
     * calling send() twice on one instance throws.
     */
    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // Network errors, timeouts and cancellation all end here with the same code 0.
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // A body with a "status" goes to onSuccess with it; anything else, a null body
                // included, to onFailed(0).
                if (response.body() != null && response.body()!!.asJsonObject.has("status"))
                callBack.onSuccess(
                    response.body()!!.asJsonObject.get("status").asInt,
                    response.body()!!
                )
                else callBack.onFailed(0)

            }
        })
        return call
    }
}
