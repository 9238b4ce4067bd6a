/*
 * Logs a user in through an external account. The names, email, a key and the login type go to the
 * server together with the device tag and the stored push token, and the reply's status reaches a
 * CommentCallback. The constructor reads AppPreferences and builds the call, and send() enqueues
 * it. Building the object does not contact the server.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppPreferences
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SocialLogin(
    context: Context,
    firstName: String,
    lastName: String,
    email: String,
    key: String,
    loginType: String,
    val callBack: CommentCallback
) {
    private var call: Call<JsonElement>? = null
    /**
     * store is created in init and read there once; the callbacks do not use it.
     */
    private var store: AppPreferences? = null


    init {
        store = AppPreferences(context)
        val retrofitCall =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context, false)).build()

        val map = HashMap<String?, String?>()
        map["firstName"] = firstName
        map["lastName"] = lastName
        map["email"] = email
        map["key"] = key
        map["device"] = "android"
        map["loginType"] = loginType
        // getPushToken() gives "" while no push token is stored, so the !! holds.
        map["pushToken"] = store?.getPushToken()!!

        call = retrofitCall.create(CommentApi::class.java).socialLogin(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // asJsonObject and asInt throw if the body is not an object or "status" is not a
                // number; that happens inside this callback, not in send().
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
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
