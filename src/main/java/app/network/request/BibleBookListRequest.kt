/*
 * Builds the get_bible call once at construction; enqueueRequest sends it through
 * enqueueWithStatus, so results arrive as a status code or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call

/** get_bible: the Bible's books with their chapter counts. */
class BibleBookListRequest(context: Context, userId: String, lastId: String, private val callBack: CommentCallback) {
    private val call = apiService(context).getBible(mapOf<String?, String?>("userId" to userId))

    fun enqueueRequest(): Call<JsonElement>? = call.enqueueWithStatus(callBack)
}
