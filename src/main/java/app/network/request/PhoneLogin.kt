/*
 * Starts a phone-number login by sending the country code, number, device, push token and version
 * to the server, then passes the reply's status to a CommentCallback. The push token is read from
 * AppPreferences in the constructor, so it is the one stored when the object is built, not when
 * send() runs. The constructor also logs the map and prepares the call. send() enqueues the call
 * and logs the outcome.
 */
package app.network.request

import android.content.Context
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.emptyIfNull
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PhoneLogin(
    context: Context,
    countryCode: String,
    phoneNumber: String,
    val callBack: CommentCallback
) {
    private var call: Call<JsonElement>? = null
    /**
     * store is read only once, in init, to fetch the push token; the callbacks never use it.
     */
    private var store: AppPreferences? = null


    init {
        store = AppPreferences(context)
        val retrofitCall =
            Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient(context, false)).build()

        val map = HashMap<String?, String?>()
        map["type"] = "phone"
        map["countryCode"] = countryCode
        map["phoneOrEmail"] = phoneNumber
        map["device"] = "android"
        map["pushToken"] = store?.getPushToken().emptyIfNull()
        map["version"] = "1.10"

        AppHelper.logParams("TypeLogin", map)

        call = retrofitCall.create(CommentApi::class.java).typeLogin(map)
    }

    fun send(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

                // onSuccess receives the reply's "status", so a rejected login reaches the caller's
                // 0 branch.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt, response.body()!!
                    )
                    // This log line runs after onSuccess for any status value, so it marks that a
                    // status arrived, not that the login was accepted. If onSuccess throws,
                    // nothing is logged.
                    AppLog.log("TypeLogin: Status : Success")
                } else {
                    callBack.onFailed(0)
                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // Only the transport-failure path logs; a reply without "status" reaches
                // onFailed(0) in the else branch with no log line.
                AppLog.log("TypeLogin: Status : Failed")
                callBack.onFailed(0)
            }

        })
        return call
    }
}
