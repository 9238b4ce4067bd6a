/*
 * Registers a new account from name, email and password, adding the device type, a fixed version
 * and the stored push token, then sends the request when send() is called. The AppPreferences
 * instance is created from the context only to read the push token while the map is built.
 * Outcomes reach the CommentCallback as onSuccess with the status integer and the body, or as
 * onFailed(0).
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

class SignUpRequest {
    private val pushHelper: AppPreferences
    /**
     * Private, so callers get the call only from the return value of send().
     */
    private var call: Call<JsonElement>? = null
        private set
    val callBack: CommentCallback

    constructor(context: Context, firstName: String,
                lastName: String, email: String, password: String,
                callBack: CommentCallback) {
        this.callBack = callBack
        pushHelper = AppPreferences(context)
        val retrofit =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/").addConverterFactory(GsonConverterFactory.create())
                    .client(HttpClientFactory.getOkHttpClient(context, false)).build()
        val map = HashMap<String?, String?>()
        map.put("firstName", firstName)
        map.put("lastName", lastName)
        map.put("email", email)
        map.put("password", password)
        map.put("device", "android")
        map.put("version", "1.10")
        // getPushToken() gives "" while no push token is stored, so the !! holds.
        map.put("pushToken", pushHelper.getPushToken()!!)
        // A map minus a list of keys returns a new map without those keys. So the log leaves out
        // those three fields, while the map sent to signUp keeps them.
        AppHelper.utils.logParams("SignUp", map - listOf("email", "password", "pushToken"))
        call = retrofit.create(CommentApi::class.java).signUp(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    val status = response.body()!!.asJsonObject.get("status")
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
