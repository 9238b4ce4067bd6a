/*
 * Builds one get_comments request at construction and sends it when load is called, passing the
 * parsed JSON or a failure to the CommentCallback. A response counts as success only when its body
 * is present and carries a status key.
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

class CommentListRequest(
    context: Context,
    commentType: String,
    lastId: String,
    firstId: String,
    uniqueId: String,
    userId: String,
    callBack: CommentCallback
) {

    var callBack: CommentCallback
    private var call: Call<JsonElement>? = null

    /**
     * Each instance builds its own Retrofit instance and Call, so constructing the request does no
     * network work; only load sends it.
     */
    init {
        this.callBack = callBack
        val service: CommentApi
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.service.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()
        service = retrofit.create(CommentApi::class.java)
        val params = HashMap<String?, String?>()
        params["commentType"] = emptyIfNull(commentType)
        params["uniqueId"] = zeroIfNull(uniqueId)
        params["lastId"] = zeroIfNull(lastId)
        params["firstId"] = zeroIfNull(firstId)
        params["version"] = "1.10"
        params["userId"] = zeroIfNull(userId)

        ApiLogger.logRequest(params, "NewCommentListApiListAPI")
        AppHelper.utils.logParams("NewCommentListApiListAPI :", params)
        call = service.getComments(params)

    }


    /**
     * Returns the same Call so the caller can cancel it; a Retrofit Call can be enqueued only
     * once, so load must run at most once per instance.
     */
    fun load() : Call<JsonElement>? {
        if (call != null) call!!.enqueue(object : Callback<JsonElement?> {
            override fun onFailure(call: Call<JsonElement?>, throwable: Throwable) {
                // A network failure reports type 0 with no JSON.
                callBack.onFailed(0)
            }

            override fun onResponse(
                call: Call<JsonElement?>,
                response: Response<JsonElement?>
            ) {


                // Only the presence of the status key is checked, not its value, so the callback
                // must read status itself.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(1, response.body()!!)
                } else {
                    callBack.onFailed(0)
                }
            }
        })

        return call
    }
}
