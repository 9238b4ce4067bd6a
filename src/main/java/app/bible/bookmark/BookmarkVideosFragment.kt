/*
 * Shows the signed-in user's bookmarked videos in a paged list, and lets the user delete a
 * bookmark or open one in the video player. initViews sets up the list and loads the first page,
 * and swipe-to-refresh, the adapter's scroll hook and the player's result feed back into the
 * shared bookmarks list. fetchBookmarks appends each page and moves pageCursor to the last id
 * received, while reloadBookmarks resets the cursor to "0" so the next success clears the list
 * first. Every network callback returns early once the view is gone, and onDestroyView cancels the
 * request held in call.
 */
package app.bible.bookmark

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkVideoAdapter
import com.evmedor.sacred.model.bookmark.BookmarkVideo
import com.evmedor.sacred.screen.VideoPlayerActivity

import com.evmedor.sacred.R.id as ViewIds
import app.network.request.BookmarkListRequest
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NavLabels
import app.facebook.auth.NetworkChecker
import com.google.gson.JsonElement

import java.io.File

import retrofit2.Call

/**
 * Acts as the adapter's click listener: onLayoutClick plays a bookmark and onItemClick starts the
 * delete flow.
 */
class BookmarkVideosFragment : Fragment(), BookmarkVideoAdapter.OnDataClickListener {

    /**
     * The rows behind the adapter. Paging appends to it, delete and the player result remove from
     * it, and a first-page response clears it. Each change here is followed by a notify call so
     * the list on screen matches.
     */
    private var bookmarks: ArrayList<BookmarkVideo> = arrayListOf()
    private var networkChecker: NetworkChecker? = null
    private var sessionManager: AppPreferences? = null
    private var bookmarkAdapter: BookmarkVideoAdapter? = null

    // Pagination
    private var pageCursor = "0"
    /**
     * The page size the server last reported in content.limit. It stays 0 until a response carries
     * it.
     */
    private var pageLimit = 0
    /**
     * Set after each list response from that page's size. loadMoreIfNeeded only asks for another
     * page while this is true.
     */
    private var hasMore = true

    // Network calls
    private var call: Call<JsonElement>? = null

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bookmark_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run first: it creates networkChecker and the adapter, which the refresh
        // listener and the callbacks depend on.
        initViews()
        setupRefresh()
    }

    // ── Init ─────────────────────────────────────────────────────────────────

    private fun initViews() {
        // Built from the nullable context. networkChecker is read with !! everywhere else, so this
        // must run before any of those calls.
        networkChecker = NetworkChecker(context)
        sessionManager = AppPreferences(requireContext())

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
            .setColorSchemeResources(R.color.primary)

        // The list starts empty here, so this shows the please-wait text until the first page
        // arrives.
        AppHelper.showMessageOrList(
            bookmarks.size,
            requireView().findViewById<TextView>(ViewIds.tvMessage),
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
            getString(R.string.please_wait_)
        )

        if (requireView().findViewById<RecyclerView?>(ViewIds.rvBookmarkVideos) != null) {
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos).layoutManager = LinearLayoutManager(context)
            // The fragment is passed both as itself and as the click listener, and the adapter is
            // given the bookmarks list that later calls change and then notify.
            bookmarkAdapter = BookmarkVideoAdapter(requireContext(), this, this, bookmarks)
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos).adapter = bookmarkAdapter
        }

        // The first load uses cursor "0" with neither flag set, so showResult leaves both spinners
        // alone. When offline, the please-wait text stays until a refresh.
        if (networkChecker!!.isConnected()) {
            fetchBookmarks(pageCursor, false, false)
        } else {
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                getString(R.string.err_no_connection)
            )
        }
    }

    private fun setupRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
            .setOnRefreshListener { reloadBookmarks() }
    }

    // ── Data Loading ──────────────────────────────────────────────────────────

    private fun loadMore() {
        // Sends the current pageCursor, which is the id of the last row received, as lastId so the
        // server continues after it.
        if (networkChecker!!.isConnected()) {
            fetchBookmarks(pageCursor, false, true)
        } else {
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Public entry for asking for the next page. When there are no more pages, it takes the
     * load-more ProgressBar out of its LinearLayout instead of calling the server.
     */
    fun loadMoreIfNeeded() {
        if (hasMore) {
            loadMore()
        } else {
            if (view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null) {
                if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null)
                    view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
            }
        }
    }

    // ── API Calls ─────────────────────────────────────────────────────────────

    private fun fetchBookmarks(cursor: String, isRefresh: Boolean, isLoadMore: Boolean) {
        // Kept in call so reloadBookmarks and onDestroyView can cancel it. userId is read with !!,
        // so a missing session id throws here.
        call = BookmarkListRequest(
            context = requireContext(),
            userId = sessionManager?.userId!!,
            bookmarkType = "video",
            lastId = cursor,
            callBack = object : CommentCallback {
                override fun onSuccess(statusCode: Int, data: JsonElement?) {
                    // The response can arrive after the view is destroyed. Stopping here keeps the
                    // findViewById and getString calls below from running without a view.
                    if (view == null) return
                    if (data == null) return
                    // Status 0 carries a server message that showResult toasts. Status 1 is
                    // the list payload. A null body returns before any UI change.
                    when (statusCode) {
                        0 -> showResult(false, isRefresh, isLoadMore, data.asJsonObject["message"].asString)
                        1 -> {
                            // A cursor of "0" means the first page, from the initial load or a
                            // reload, so the old rows are dropped before this page is appended.
                            if (cursor == "0") {
                                bookmarks.clear()
                                bookmarkAdapter?.notifyDataSetChanged()
                            }

                            val bookmarkList = ArrayList<BookmarkVideo>()
                            if (data.asJsonObject.has("content")) {
                                val content = data.asJsonObject["content"].asJsonObject
                                if (content != null) {
                                    // These base paths are stored globally. userLanguage, taken
                                    // from videoPath, is later prefixed to a bookmark's video when
                                    // there is no local file to play.
                                    if (content.has("thumbPath")) NavLabels.userRegion = content["thumbPath"].asString
                                    if (content.has("videoPath")) NavLabels.userLanguage = content["videoPath"].asString
                                    if (content.has("limit")) pageLimit = content["limit"].asInt
                                    if (content.has("bookmarkList")) {
                                        val array = content["bookmarkList"].asJsonArray
                                        if (array.size() > 0) {
                                            for (element in array) {
                                                // Each field falls back to "" when the key is
                                                // missing or JSON null, so one incomplete row does
                                                // not abort the page.
                                                val id = if (element.asJsonObject.has("id") && !element.asJsonObject["id"].isJsonNull) element.asJsonObject["id"].asString else ""
                                                val uniqueId = if (element.asJsonObject.has("uniqueId") && !element.asJsonObject["uniqueId"].isJsonNull) element.asJsonObject["uniqueId"].asString else ""
                                                val type = if (element.asJsonObject.has("type") && !element.asJsonObject["type"].isJsonNull) element.asJsonObject["type"].asString else ""
                                                val title = if (element.asJsonObject.has("title") && !element.asJsonObject["title"].isJsonNull) element.asJsonObject["title"].asString else ""
                                                val video = if (element.asJsonObject.has("video") && !element.asJsonObject["video"].isJsonNull) element.asJsonObject["video"].asString else ""
                                                val coverPhoto = if (element.asJsonObject.has("coverPhoto") && !element.asJsonObject["coverPhoto"].isJsonNull) element.asJsonObject["coverPhoto"].asString else ""
                                                val width = if (element.asJsonObject.has("width") && !element.asJsonObject["width"].isJsonNull) element.asJsonObject["width"].asString else ""
                                                val height = if (element.asJsonObject.has("height") && !element.asJsonObject["height"].isJsonNull) element.asJsonObject["height"].asString else ""
                                                val bookmarkStatus = if (element.asJsonObject.has("bookmarkStatus") && !element.asJsonObject["bookmarkStatus"].isJsonNull) element.asJsonObject["bookmarkStatus"].asString else ""
                                                val extension = if (element.asJsonObject.has("extension") && !element.asJsonObject["extension"].isJsonNull) element.asJsonObject["extension"].asString else ""
                                                val bookmarkDate = if (element.asJsonObject.has("bookmarkDate") && !element.asJsonObject["bookmarkDate"].isJsonNull) element.asJsonObject["bookmarkDate"].asString else ""

                                                bookmarkList.add(BookmarkVideo(id, uniqueId, type, title, video, coverPhoto, width, height, bookmarkStatus, extension, bookmarkDate))
                                                // Updated on each row, so after the loop it holds
                                                // the last row's id, which is the next page's
                                                // lastId. An empty page leaves it unchanged.
                                                pageCursor = id
                                            }
                                        }
                                    }
                                    // For example, with limit 10, a page of 10 rows keeps hasMore
                                    // true and a page of 8 sets it false. While no limit has
                                    // arrived, pageLimit is 0 and any page size keeps it true.
                                    hasMore = bookmarkList.size >= pageLimit
                                    bookmarks.addAll(bookmarkList)
                                    bookmarkAdapter?.notifyDataSetChanged()
                                    // Shows the empty_bookmark message when the list is still
                                    // empty after this page, and the list otherwise.
                                    AppHelper.showMessageOrList(
                                        bookmarks.size,
                                        view?.findViewById<TextView>(ViewIds.tvMessage),
                                        view?.findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
                                        getString(R.string.empty_bookmark)
                                    )
                                }
                            }
                            if (!hasMore && view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null) {
                                if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null)
                                    view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
                            }
                            // Passed as a success, so the message is not toasted. The call only
                            // stops the refresh spinner or removes the load-more spinner.
                            showResult(true, isRefresh, isLoadMore, getString(R.string.no_wallpapers))
                        }
                    }
                }

                override fun onFailed(statusCode: Int, error: JsonElement?) {
                    if (view == null) return
                    // Any transport or server failure toasts the generic error and then resets the
                    // spinners the same way a success would.
                    showResult(false, isRefresh, isLoadMore, getString(R.string.err_message))
                }
            }
        ).send()
    }

    /**
     * Failures are always toasted. The load-more spinner is removed only when the list is empty,
     * and the refresh spinner stops on any refresh result. A paging result with rows already shown
     * changes no spinner here.
     */
    private fun showResult(success: Boolean, isRefresh: Boolean, isPagination: Boolean, message: String) {
        if (!success) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        // The empty case also covers a failed first page: with isRefresh it stops the swipe
        // spinner, and with isPagination it drops the load-more spinner.
        if (bookmarks.size == 0) {
            when {
                // Nothing to show — remove pagination spinner, stop any active refresh
                (isPagination || isRefresh) -> {
                    if (view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null) {
                        if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null)
                            view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
                    }
                    if (isRefresh) {
                        if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null)
                            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = false
                    }
                }
            }
        } else {
            if (isRefresh) {
                if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null)
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = false
            }
        }
    }

    private fun reloadBookmarks() {
        // Cancel a running request and remove the pagination spinner
        call?.let {
            // Only an executed call is cancelled, and the load-more spinner goes with it because
            // no further page will arrive for that request.
            if (it.isExecuted) {
                it.cancel()
                if (requireView().findViewById<LinearLayout?>(ViewIds.layoutLoadMore) != null) {
                    if (requireView().findViewById<ProgressBar?>(ViewIds.progressLoadMore) != null)
                        requireView().findViewById<LinearLayout>(ViewIds.layoutLoadMore).removeView(requireView().findViewById<ProgressBar>(ViewIds.progressLoadMore))
                }
            }
        }

        // Show the loading state and restart from the first page
        AppHelper.showMessageOrList(
            bookmarks.size,
            requireView().findViewById<TextView>(ViewIds.tvMessage),
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
            getString(R.string.please_wait_)
        )
        // Resetting the cursor makes the next success clear the old rows before it adds the fresh
        // first page.
        pageCursor = "0"
        if (requireView().findViewById<SwipeRefreshLayout?>(ViewIds.swipeRefresh) != null)
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true

        if (networkChecker!!.isConnected()) {
            fetchBookmarks(pageCursor, true, false)
            // Runs as soon as the request starts, before any response, so the message reflects the
            // rows still held at that moment.
            AppHelper.showMessageOrList(
                bookmarks.size,
                requireView().findViewById<TextView>(ViewIds.tvMessage),
                requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
                getString(R.string.please_wait_)
            )
        } else {
            // Offline, the swipe spinner set just above has to be stopped here, because no
            // callback will come to stop it.
            if (requireView().findViewById<SwipeRefreshLayout?>(ViewIds.swipeRefresh) != null)
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
                getString(R.string.err_no_connection)
            )
        }
    }

    // ── Delete Flow ───────────────────────────────────────────────────────────

    private fun showDeleteConfirm(context: Context, position: Int, bookmarkId: String, uniqueId: String) {
        // Made non-cancelable, so only the two buttons close it. Confirm sends the delete, and
        // cancel uses CancelClickListener.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.confirm_delete)).setCancelable(false)
            .setPositiveButton(context.getString(R.string.confirm)) { dialogInterface: DialogInterface, i: Int ->
                deleteBookmark(position, bookmarkId, uniqueId)
                dialogInterface.cancel()
            }
            .setNegativeButton(context.getString(R.string.cancel), CancelClickListener)
        builder.create().show()
    }

    private fun deleteBookmark(position: Int, bookmarkId: String, uniqueId: String) {
        // Stored in the same call field as the list request, so a reload or onDestroyView cancels
        // this delete instead.
        call = BookmarkRequest(
            context = requireContext(),
            userId = sessionManager?.userId!!,
            bookmarkId = bookmarkId,
            bookmarkType = "video",
            uniqueId = uniqueId,
            callBack = object : CommentCallback {
                override fun onSuccess(statusCode: Int, response: JsonElement?) {
                    if (view == null) return
                    if (response == null) return
                    when (statusCode) {
                        // Status 0 means the server refused the delete. Its message is shown and
                        // the list is left as it was.
                        0 -> AppHelper.showErrorSnackbar(
                            requireContext(),
                            requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                            response.asJsonObject["message"].asString
                        )
                        1 -> {
                            // The row is found by its id, not by the position the dialog was
                            // shown for: a refresh or another delete may have moved or dropped it.
                            val row = bookmarks.indexOfFirst { it.id == bookmarkId }
                            if (row != -1) {
                                bookmarks.removeAt(row)
                                bookmarkAdapter?.notifyItemRemoved(row)
                                bookmarkAdapter?.notifyDataSetChanged()
                            }
                            // When the last row is deleted, this switches the screen to the
                            // empty_bookmark message.
                            AppHelper.showMessageOrList(
                                bookmarks.size,
                                view?.findViewById<TextView>(ViewIds.tvMessage),
                                view?.findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
                                getString(R.string.empty_bookmark)
                            )
                            AppHelper.showSuccessSnackbar(
                                requireContext(),
                                requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                                response.asJsonObject["message"].asString
                            )
                        }
                    }
                }

                override fun onFailed(statusCode: Int, error: JsonElement?) {
                    if (view == null) return
                    AppHelper.showErrorSnackbar(
                        requireContext(),
                        requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                        getString(R.string.err_message)
                    )
                }
            }
        ).enqueue()
    }

    // ── Playback ──────────────────────────────────────────────────────────────

    private fun buildVideoPath(position: Int): String {
        // Both directories are created before the path is built. mkdirs does nothing when they
        // already exist.
        File(Environment.getExternalStorageDirectory().path + "/ChasingSacred/").mkdirs()
        val appRootPath = Environment.getExternalStorageDirectory().path + "/ChasingSacred/"
        File(appRootPath + "Videos/").mkdirs()
        // The local file name is title(video id).extension, as the video list saves it. For
        // example, title "Psalm", id "42" and extension "mp4" give .../ChasingSacred/Videos/Psalm(42).mp4. The
        // directories are created on every call, and the path is returned whether or not the file
        // exists.
        return appRootPath + "Videos/" + bookmarks[position].title + "(" + bookmarks[position].uniqueId + ")." + bookmarks[position].extension
    }

    // ── Adapter Callbacks ─────────────────────────────────────────────────────

    override fun onLayoutClick(position: Int) {
        // The player gets the bookmark state as the string "true" only when the status is exactly
        // "enable". Any other value, "" included, becomes "false".
        val bookmarkFlag = if (bookmarks[position].bookmarkStatus == "enable") "true" else "false"
        val videoPath = buildVideoPath(position)
        val videoFile = File(videoPath)
        // A downloaded copy is passed through FileProvider. Its authority is the package name plus
        // ".provider", which has to match a provider the app declares. Otherwise the remote base
        // path is joined to the bookmark's video.
        val videoUrl = if (videoFile.exists()) {
            FileProvider.getUriForFile(
                requireContext(),
                requireContext().applicationContext.packageName + ".provider",
                videoFile
            ).toString()
        } else {
            NavLabels.userLanguage + bookmarks[position].video
        }

        // Request code 200 is the one onActivityResult checks. Every extra is a string, and the
        // position goes out as text so the player can send it back.
        startActivityForResult(
            Intent(context, VideoPlayerActivity::class.java)
                .putExtra("url", videoUrl)
                .putExtra("bookmark", bookmarkFlag)
                .putExtra("fromBookmark", "true")
                .putExtra("position", position.toString())
                .putExtra("uniqueId", bookmarks[position].uniqueId)
                .putExtra("bookmarkId", bookmarks[position].id),
            200
        )
    }

    override fun onItemClick(position: Int, bookmarkId: String, uniqueId: String) {
        // The delete dialog opens only when online. The position and ids are passed on, but the
        // later removal looks the row up by bookmarkId.
        if (networkChecker!!.isConnected()) {
            showDeleteConfirm(requireContext(), position, bookmarkId, uniqueId)
        } else {
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * The player returns RESULT_OK with the position string it was given when the bookmark should
     * leave the list. For example, "3" removes bookmarks[3]. An empty position or another request
     * code changes nothing.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (
            data != null &&
            requestCode == 200 &&
            resultCode == Activity.RESULT_OK &&
            data.hasExtra("position") &&
            data.getStringExtra("position") != "") {
            data.getStringExtra("position")?.let { bookmarks.removeAt(it.toInt()) }
            bookmarkAdapter?.notifyDataSetChanged()
            AppHelper.showMessageOrList(
                bookmarks.size,
                view?.findViewById<TextView>(ViewIds.tvMessage),
                view?.findViewById<RecyclerView>(ViewIds.rvBookmarkVideos),
                getString(R.string.empty_bookmark)
            )
        }
    }

    /**
     * Cancels the last stored request before the view goes away. The callbacks also check for a
     * missing view, which covers responses that arrive late.
     */
    override fun onDestroyView() {
        call?.cancel()
        super.onDestroyView()
    }

    // ── Listener ──────────────────────────────────────────────────────────────

    object CancelClickListener: DialogInterface.OnClickListener {
        /**
         * Only closes the dialog. No request is made and the list is unchanged.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }
}
