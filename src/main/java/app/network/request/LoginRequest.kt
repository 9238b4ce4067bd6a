/*
 * Logs a user in with an email and password and passes the server's status and body to a
 * CommentCallback. The request carries the device type, the version and the push token stored in
 * AppPreferences. fetch sends the prepared call once and reports the outcome.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginRequest(context: Context, email: String, password: String, callBack: CommentCallback) {
    var call: Call<JsonElement>?
    var session: AppPreferences?
    val callBack: CommentCallback

    init {
        this.callBack = callBack
        session = AppPreferences(context)
        val retrofitClient = Retrofit.Builder()
            .baseUrl("https://www.service-host.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, false))
            .build()
        val params = HashMap<String?, String?>()
        params["email"] = email
        params["password"] = password
        params["device"] = "android"
        params["version"] = "1.10"
        // The stored push token must be non-null, or the constructor throws NullPointerException
        // before any call exists.
        params["pushToken"] = session?.getPushToken()!!
        // Subtracting the keys gives logParams a copy without email, password and pushToken, so
        // those values never reach the log.
        AppHelper.utils.logParams("Login", params - listOf("email", "password", "pushToken"))
        call = retrofitClient.create(CommentApi::class.java).login(params)
    }

    fun fetch(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    // The status number goes to onSuccess unchanged, so the caller decides what
                    // each login status means.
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
