/*
 * Builds one passage call at construction; enqueueRequest sends it and hands a JSON array body to
 * onSuccess, anything else to onFailed. A missing or non-array body is passed to onFailed as it
 * is, possibly null, while a transport failure uses the no-argument onFailed.
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The passage service: the verses of a reference such as "John+1-21" (a book, then its chapters
 * from-to), as a JSON array of {bookname, chapter, verse, text, title}.
 */
class BiblePassageRequest(context: Context, reference: String, private val listener: ResponseListener) {
    private val call = apiService(context).callApi(mapOf<String?, String?>("passage" to reference, "type" to "json"))

    fun enqueueRequest(): Call<JsonElement>? {
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                val body = response.body()
                // Example: a JSON object body, even a well-formed one, goes to onFailed with that
                // object.
                if (body != null && body.isJsonArray) listener.onSuccess(body) else listener.onFailed(body)
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                listener.onFailed()
            }
        })
        return call
    }
}
