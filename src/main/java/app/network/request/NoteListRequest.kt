/*
 * Fetches one page of notes: init builds a Retrofit call carrying userId and lastId, load enqueues
 * it, and CommentCallback receives onSuccess with the numeric status and body, or onFailed(0).
 * Transport failures and replies lacking a body or a status field both land in onFailed(0), so the
 * code 0 does not tell them apart.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NoteListRequest(
    context: Context,
    userId: String,
    lastId: String,
    callBack: CommentCallback
) {

    /**
     * callBack is a public var read when the response arrives, so replacing it before the reply
     * redirects the result.
     */
    var callBack: CommentCallback
    private var call: Call<JsonElement>? = null

    /**
     * Declared before init, but init runs at construction, so call is already set before load()
     * can be called. A second load() throws because a Retrofit Call enqueues only once.
     */
    fun load(): Call<JsonElement>? {
        // The Callback uses nullable JsonElement types; the body is non-null by the time onSuccess
        // sees it because of the check in onResponse.
        if (call != null) call!!.enqueue(object : Callback<JsonElement?> {
            override fun onFailure(call: Call<JsonElement?>, throwable: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(
                call: Call<JsonElement?>,
                response: Response<JsonElement?>
            ) {


                // the "status" value of the response is passed on as the result type
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    // Unlike CommentListRequest, a non-numeric status makes asInt throw instead of
                    // reaching the callback.
                    callBack.onSuccess(response.body()!!.asJsonObject.get("status").asInt, response.body()!!)
                } else {
                    callBack.onFailed(0)
                }
            }
        })

        return call
    }

    init {
        this.callBack = callBack
        val service: CommentApi
        // Each instance builds its own Retrofit and OkHttp client; nothing is shared between notes
        // requests.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.service.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()
        service = retrofit.create(CommentApi::class.java)
        val params: MutableMap<String?, String?> = HashMap()
        // userId and lastId are sent exactly as given, with no defaults substituted.
        params["userId"] = userId
        params["lastId"] = lastId
        call = service.getNoteList(params)
    }
}
