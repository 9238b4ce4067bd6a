/*
 * Supplies the OkHttp client, the CommentApi service and enqueueWithStatus, which the request
 * classes build on. Every client gets one interceptor that reads baseUrl when each request runs,
 * so changing it also redirects clients built earlier. apiService builds a new Retrofit and client
 * per call, and enqueueWithStatus turns any outcome into onSuccess(status, body) or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Makes the HTTP client every request class uses. [baseUrl] is the one setting for the API's
 * address: null keeps the address each request names; set, every call goes to its scheme, host
 * and port instead (tests and the start point it at the replacement server on 127.0.0.1).
 */
object HttpClientFactory {
    @Volatile
    var baseUrl: String? = null

    /** [signedIn] is false for the calls made before login; both kinds go through the same client. */
    fun getOkHttpClient(context: Context, signedIn: Boolean): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor { chain ->
                val target = baseUrl?.let { HttpUrl.get(it) }
                val request = chain.request()
                if (target == null) {
                    chain.proceed(request)
                } else {
                    // Only scheme, host and port change; the path and query stay, so a get_bible
                    // request keeps its path and parameters and just moves to baseUrl's host and
                    // port.
                    val url = request.url().newBuilder()
                        .scheme(target.scheme()).host(target.host()).port(target.port()).build()
                    chain.proceed(request.newBuilder().url(url).build())
                }
            }
            .build()
    }
}

fun getOkHttpClient(context: Context, signedIn: Boolean) = HttpClientFactory.getOkHttpClient(context, signedIn)

internal fun apiService(context: Context): CommentApi =
    Retrofit.Builder().baseUrl("https://www.appserver.example/api/")
        .addConverterFactory(GsonConverterFactory.create())
        .client(getOkHttpClient(context, true)).build()
        .create(CommentApi::class.java)

/** Sends the call; a reply with a status goes to onSuccess with it, anything else to onFailed(0). */
internal fun Call<JsonElement>?.enqueueWithStatus(callBack: CommentCallback): Call<JsonElement>? {
    this?.enqueue(object : Callback<JsonElement> {
        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            val body = response.body()
            // isJsonObject is checked first, so an array or primitive body goes to onFailed(0)
            // rather than reaching asJsonObject.
            if (body != null && body.isJsonObject && body.asJsonObject.has("status")) {
                callBack.onSuccess(body.asJsonObject.get("status").asInt, body)
            } else {
                callBack.onFailed(0)
            }
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            callBack.onFailed(0)
        }
    })
    // Returns the same Call so the caller can cancel it; a null receiver returns null without
    // sending anything.
    return this
}
