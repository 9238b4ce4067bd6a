/*
 * Fetches the streak data for the user id stored in AppPreferences and hands the raw JSON to a
 * CommentCallback. The constructor prepares the call from the stored id. fetch enqueues it once
 * and reports either the body or a failure.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.emptyIfNull
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GetStreakRequest(context: Context, callBack: CommentCallback) {
    var call: Call<JsonElement>?
    var session: AppPreferences
    var callBack: CommentCallback

    init {
        this.callBack = callBack
        session = AppPreferences(context)
        val retrofitClient = Retrofit.Builder()
            .baseUrl("https://www.service-host.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        val params = HashMap<String?, String?>()
        // A null stored id is passed through emptyIfNull here.
        params["userId"] = emptyIfNull(session.userId)
        params["version"] = "1.10"
        AppHelper.utils.logParams("GetStreakApi", params)
        call = retrofitClient.create(CommentApi::class.java).getStreaks(params)
    }

    fun fetch(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    // Only the presence of status is checked: onSuccess always receives 1,
                    // whatever status value the server sent, and the caller reads the body itself.
                    callBack.onSuccess(1, response.body()!!)
                } else {
                    callBack.onFailed(0)
                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // A network error gives onFailed(0), the same code used when status is missing.
                callBack.onFailed(0)
            }
        })
        return call
    }
}
