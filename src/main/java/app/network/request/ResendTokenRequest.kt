/*
 * Asks the server to resend a token for an email address. The constructor prepares a Retrofit call
 * carrying the email and a fixed version field, and send() enqueues it. Gson decodes the reply
 * into a JsonElement. An object with a status field reaches callBack.onSuccess with that status
 * and the body; anything else reaches onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ResendTokenRequest {
    private var call: Call<JsonElement>? = null
    val callBack: CommentCallback

    /**
     * Only the email is needed; the request is built here and goes out on send().
     */
    constructor(context: Context, email: String, callBack: CommentCallback) {
        this.callBack = callBack
        // Unlike the other request classes in this package, this one asks HttpClientFactory for
        // its client with false and uses a base URL of its own.
        val retrofit = Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
            .addConverterFactory(GsonConverterFactory.create()).client(HttpClientFactory.getOkHttpClient(context, false))
                .build()
        val map = HashMap<String?, String?>()
        map.put("email", email)
        map.put("version", "1.10")
        call = retrofit.create(CommentApi::class.java).resendToken(map)

    }

    fun send(): Call<JsonElement>? {
        // Enqueue works once per Call; keep one instance per attempt.
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // A non-2xx reply has no body in Retrofit and becomes onFailed(0), the same code
                // as a network error.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    val status = response.body()!!.asJsonObject.get("status")
                    // Gson's asInt reads a JSON number, or a string holding one, such as "1".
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
