/*
 * Sends a note-management request. The constructor puts the user id, note id, action, title, type,
 * color and description into a form map and prepares CommentApi.manageNote with it; enqueue sends
 * that call and reports the result through CommentCallback. Unlike the comment requests, this one
 * adds no version field and does not log the map.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ManageNoteRequest(
    context: Context,
    userId: String,
    noteId: String,
    action: String,
    title: String,
    type: String,
    color: String,
    description: String,
    callBack: CommentCallback,
) {
    private var call: Call<JsonElement>? = null
    val callBack: CommentCallback = callBack

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.service-host.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(HttpClientFactory.getOkHttpClient(context, true))
            .build()

        // Values go in as given. HashMap keeps no order, so the order of the form fields is not
        // fixed.
        val params = HashMap<String?, String?>()
        params["userId"] = userId
        params["noteId"] = noteId
        params["action"] = action
        params["title"] = title
        params["type"] = type
        params["color"] = color
        params["description"] = description

        val api: CommentApi = retrofit.create(CommentApi::class.java)
        call = api.manageNote(params)
    }

    fun enqueue(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                callBack.onFailed(0)
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // Success needs a non-null body that has "status". The callback gets its int
                // value and the body.
                if (response.body() != null && response.body()!!.asJsonObject.has("status")) {
                    // The status is read as an int; for example, {"status":1,"data":{}} gives
                    // onSuccess(1, body).
                    callBack.onSuccess(
                        response.body()!!.asJsonObject.get("status").asInt,
                        response.body()!!
                    )
                } else {
                    callBack.onFailed(0)
                }
            }

        })
        // Returning the call lets the caller cancel it, and onFailure then reports onFailed(0).
        return call
    }
}
