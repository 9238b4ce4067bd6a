/*
 * Builds the get_chapter_info call with userId, bookId and chapterId at construction;
 * enqueueRequest sends it once and reports a status code or onFailed(0).
 */
package app.network.request

import android.content.Context
import com.google.gson.JsonElement
import retrofit2.Call

/** get_chapter_info: the chapters of a book with the user's bookmarks. */
class ChapterSyncRequest(
    context: Context, userId: String, bookId: String, chapterId: String, ownerId: String,
    private val callBack: CommentCallback
) {
    private val call = apiService(context).getChapterInfo(mapOf<String?, String?>("userId" to userId, "bookId" to bookId, "chapterId" to chapterId))

    fun enqueueRequest(): Call<JsonElement>? = call.enqueueWithStatus(callBack)
}
