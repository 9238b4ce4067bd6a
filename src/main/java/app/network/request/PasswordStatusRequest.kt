/*
 * Builds one Retrofit call that posts the userId to getPasswordStatus, and fetch() sends it
 * asynchronously and reports through CommentCallback. Nothing goes over the network until fetch()
 * enqueues the call. If the reply is a JSON object with a status field, onSuccess gets that status
 * as an Int along with the whole body. A reply without a body, a body without status, and a
 * transport failure all go to onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PasswordStatusRequest(context: Context, userId: String, callBack: CommentCallback) {
    val callBack: CommentCallback
    /**
     * Set once in init and meant to be enqueued once, because a Retrofit Call cannot be executed
     * twice.
     */
    var call: Call<JsonElement>?

    init {
        this.callBack = callBack
        val retrofitClient = Retrofit.Builder()
            .baseUrl("https://www.service-host.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        val params = HashMap<String?, String?>()
        params["userId"] = userId

        val commentApi: CommentApi =
            retrofitClient.create(CommentApi::class.java)
        call = commentApi.getPasswordStatus(params)
    }

    fun fetch(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(response.body()!!.asJsonObject.get("status").asInt, response.body()!!)
                } else {
                    callBack.onFailed(0)
                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }
        })
        return call
    }
}
