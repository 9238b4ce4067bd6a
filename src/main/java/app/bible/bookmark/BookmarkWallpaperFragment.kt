/*
 * Shows the signed-in user's wallpaper bookmarks as a paged list, with swipe-to-refresh, a detail
 * screen for each entry and confirmed deletion. onViewCreated calls setupViews, which builds the
 * adapter over wallpaperList itself and requests the first page with lastId "0". loadBookmarks
 * parses each response into BookmarkWallpaper items, appends them, and advances lastId and hasMore
 * for the next page. handleResponse then settles the progress indicators. setupViews must run
 * before any other request path, because networkHelper and session are set there and later read
 * with !!.
 */
package app.bible.bookmark

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.network.request.BookmarkListRequest
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NavLabels
import app.facebook.auth.NetworkChecker
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkWallpaperAdapter
import com.evmedor.sacred.model.bookmark.BookmarkWallpaper
import com.evmedor.sacred.screen.WallpaperDetailActivity
import com.google.gson.JsonElement
import kotlinx.android.synthetic.main.fragment_bookmark_wallpaper.*
import retrofit2.Call

class BookmarkWallpaperFragment : Fragment(), BookmarkWallpaperAdapter.OnDataClickListener {
    /**
     * Set in setupViews. It supplies userId to both requests through `session?.userId!!`, so a
     * request made before setupViews throws.
     */
    private var session: AppPreferences? = null
    /**
     * Built over the same wallpaperList instance, so every change to the list here must be
     * followed by a notify call for the rows to match.
     */
    private var adapter: BookmarkWallpaperAdapter? = null
    private var networkHelper: NetworkChecker? = null
    /**
     * Holds the most recent request, whether a list load or a delete. onDestroyView and reload
     * cancel it through this reference.
     */
    private var wallpaperCall: Call<JsonElement>? = null
    /**
     * Page size reported by the server. It stays 0 until a response carries "limit", and hasMore
     * is derived from it.
     */
    private var limit: Int = 0
    private var wallpaperList = ArrayList<BookmarkWallpaper>()
    /**
     * Paging cursor sent to the server. "0" asks for the first page and makes the next successful
     * response clear the list before appending.
     */
    private var lastId: String = "0"
    /**
     * Starts true so the first call to maybeLoadNextPage requests a page. It is recomputed after
     * each successful page.
     */
    private var hasMore: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookmark_wallpaper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupSwipeRefresh()
    }

    /**
     * Request code 200 matches the startActivityForResult call in onLayoutClick. The detail screen
     * hands back the same "position" string that was sent to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("position")) {
            // remove the wallpaper whose position the detail screen returned
            if (data.getStringExtra("position") != "") {
                // The string is parsed as an index into wallpaperList, and that row is removed
                // before the adapter and the empty-state message are refreshed.
                data.getStringExtra("position")?.let { wallpaperList.removeAt(it.toInt()) }
                adapter?.notifyDataSetChanged()
                AppHelper.utils.showMessageOrList(
                    wallpaperList.size,
                    empty_text,
                    rvBookmarkWallpaper,
                    getString(R.string.empty_bookmark)
                )
            }
        }
    }

    override fun onLayoutClick(position: Int) {
        // Only a status of exactly "enable" becomes "true". Any other value, including the empty
        // string the parser substitutes for a missing field, becomes "false".
        val active = if (wallpaperList[position].bookmarkStatus == "enable") "true" else "false"
        // All extras travel as strings. "url" carries the thumbPath that loadBookmarks stored in
        // NavLabels.userAddress from the latest list response.
        val intent = Intent(context, WallpaperDetailActivity::class.java)
            .putExtra("title", wallpaperList[position].title)
            .putExtra("url", NavLabels.userAddress)
            .putExtra("bookmark", active)
            .putExtra("fromBookmark", "true")
            .putExtra("position", position.toString())
            .putExtra("fileName", wallpaperList[position].photo)
            .putExtra("uniqueId", wallpaperList[position].uniqueId)
            .putExtra("bookmarkId", wallpaperList[position].id)
        startActivityForResult(intent, 200)
    }

    /**
     * Connectivity is checked before the dialog opens, so an offline user gets a snackbar instead
     * of a confirmation they could not act on.
     */
    override fun onItemClick(position: Int, bookmarkId: String, uniqueId: String) {
        if (networkHelper!!.isConnected()) {
            showDeleteConfirm(context!!, position, bookmarkId, uniqueId)
        } else {
            AppHelper.utils.showErrorSnackbar(
                context!!,
                layoutRootView,
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Cancelling here stops the pending list or delete call. The callbacks also return early when
     * view is null, in case a response still arrives.
     */
    override fun onDestroyView() {
        wallpaperCall?.cancel()
        super.onDestroyView()
    }

    /**
     * The order matters: networkHelper and session must be assigned before the connectivity check
     * and loadBookmarks below dereference them.
     */
    private fun setupViews() {
        networkHelper = NetworkChecker(context)
        session = AppPreferences(context!!)

        swipeRefresh.setColorSchemeResources(R.color.primary)
        // The list is still empty at this point, so this shows the "please wait" text in place of
        // the RecyclerView.
        AppHelper.utils.showMessageOrList(
            wallpaperList.size,
            empty_text,
            rvBookmarkWallpaper,
            getString(R.string.please_wait_)
        )
        // The synthetic view lookup can yield null. In that case no adapter is attached and later
        // adapter?.notify calls do nothing.
        if (rvBookmarkWallpaper != null) {
            rvBookmarkWallpaper.layoutManager = LinearLayoutManager(context)
            adapter = BookmarkWallpaperAdapter(context!!, this, this, wallpaperList)
            rvBookmarkWallpaper.adapter = adapter
        }
        if (networkHelper!!.isConnected()) {
            loadBookmarks(lastId, false, false)
        } else {
            AppHelper.utils.showErrorSnackbar(
                context!!,
                layoutRootView,
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * doRefresh and loadMore only steer how handleResponse treats the indicators. The lastId
     * parameter is a snapshot, while the field of the same name is advanced through
     * this@BookmarkWallpaperFragment.
     */
    private fun loadBookmarks(lastId: String, doRefresh: Boolean, loadMore: Boolean) {
        wallpaperCall = BookmarkListRequest(
            context!!, session?.userId!!, "wallpaper", lastId,
            object : CommentCallback {
                override fun onFailed(status: Int, content: JsonElement?) {
                    // A response can land after the view is gone. Touching synthetic views or
                    // getString then would fail, so the callback stops here.
                    if (view == null) return
                    handleResponse(false, doRefresh, loadMore, getString(R.string.err_message))
                }

                override fun onSuccess(status: Int, content: JsonElement?) {
                    if (view == null) return
                    content?.let {
                        when (status) {
                            // Status 0 means the server answered with an error message. Passing
                            // isSuccess false makes handleResponse show it as a toast.
                            0 -> {
                                val message = content.asJsonObject.get("message").asString
                                handleResponse(false, doRefresh, loadMore, message)
                            }
                            1 -> {
                                // Clearing only when a first-page response arrives keeps the old
                                // rows visible during a refresh until fresh data replaces them.
                                if (lastId == "0") {
                                    wallpaperList.clear()
                                    adapter?.notifyDataSetChanged()
                                }
                                val toAdd: ArrayList<BookmarkWallpaper> = ArrayList()
                                if (it.asJsonObject.has("content")) {
                                    val objContent = content.asJsonObject.get("content").asJsonObject
                                    if (objContent != null) {
                                        if (objContent.has("thumbPath")) {
                                            // Stored globally so onLayoutClick can pass it to the
                                            // detail screen as "url".
                                            NavLabels.userAddress = objContent["thumbPath"].asString
                                        }
                                        if (objContent.has("limit"))
                                            limit = objContent["limit"].asInt
                                        if (objContent.has("bookmarkList")) {
                                            val jsonArray = objContent["bookmarkList"].asJsonArray
                                            if (jsonArray.size() > 0)
                                                // Each field falls back to "" when it is absent or
                                                // JSON null, so a sparse item still produces a
                                                // BookmarkWallpaper.
                                                jsonArray.forEachIndexed { index, item ->
                                                    val id: String =
                                                        if (item.asJsonObject.has("id")
                                                            && !item.asJsonObject["id"].isJsonNull
                                                        )
                                                            item.asJsonObject["id"].asString
                                                        else ""
                                                    val uniqueId: String =
                                                        if (item.asJsonObject.has("uniqueId")
                                                            && !item.asJsonObject["uniqueId"].isJsonNull
                                                        )
                                                            item.asJsonObject["uniqueId"].asString
                                                        else ""
                                                    val type: String =
                                                        if (item.asJsonObject.has("type")
                                                            && !item.asJsonObject["type"].isJsonNull
                                                        )
                                                            item.asJsonObject["type"].asString
                                                        else ""
                                                    val title: String =
                                                        if (item.asJsonObject.has("title")
                                                            && !item.asJsonObject["title"].isJsonNull
                                                        )
                                                            item.asJsonObject["title"].asString
                                                        else ""
                                                    val photo: String =
                                                        if (item.asJsonObject.has("photo")
                                                            && !item.asJsonObject["photo"].isJsonNull
                                                        )
                                                            item.asJsonObject["photo"].asString
                                                        else ""
                                                    val width = if (item.asJsonObject.has(
                                                            "width"
                                                        ) && !item.asJsonObject["width"].isJsonNull
                                                    )
                                                        item.asJsonObject["width"].asString
                                                    else ""
                                                    val height =
                                                        if (item.asJsonObject.has("height")
                                                            && !item.asJsonObject["height"].isJsonNull
                                                        )
                                                            item.asJsonObject["height"].asString
                                                        else ""
                                                    val bookmarkStatus: String =
                                                        if (item.asJsonObject.has("bookmarkStatus")
                                                            && !item.asJsonObject["bookmarkStatus"].isJsonNull
                                                        )
                                                            item.asJsonObject["bookmarkStatus"].asString
                                                        else ""
                                                    val bookmarkDate: String =
                                                        if (item.asJsonObject.has("bookmarkDate")
                                                            && !item.asJsonObject["bookmarkDate"].isJsonNull
                                                        ) item.asJsonObject["bookmarkDate"].asString else ""

                                                    val wall = BookmarkWallpaper(
                                                        id,
                                                        uniqueId,
                                                        type,
                                                        title,
                                                        photo,
                                                        width,
                                                        height,
                                                        bookmarkStatus,
                                                        bookmarkDate
                                                    )
                                                    toAdd.add(wall)
                                                    // Overwritten for every item, so after the loop
                                                    // lastId holds the last item's id. For example, ids
                                                    // 12, 9, 7 leave "7" as the cursor for the next
                                                    // page, and an item without an id leaves "".
                                                    this@BookmarkWallpaperFragment.lastId = id
                                                }
                                        }

                                        // a full page means more bookmarks may follow
                                        hasMore = toAdd.size >= limit
                                        // With limit 10, a page of 10 items keeps hasMore true and
                                        // a page of 4 sets it false. If "limit" was never sent,
                                        // limit stays 0, and any page, even an empty one, keeps
                                        // hasMore true.
                                        wallpaperList.addAll(toAdd)
                                        adapter?.notifyDataSetChanged()
                                        AppHelper.utils.showMessageOrList(
                                            wallpaperList.size,
                                            empty_text,
                                            rvBookmarkWallpaper,
                                            getString(R.string.empty_bookmark)
                                        )
                                    }
                                }
                                // When no further page is expected, the footer progress bar is
                                // detached from its container, provided both synthetic views still
                                // exist.
                                if (!hasMore) {
                                    if (progressContainer != null && progressBar != null)
                                        progressContainer.removeView(progressBar)
                                }
                                val message = getString(R.string.no_wallpapers)
                                // Passing isSuccess true means no toast is shown. The call only
                                // settles the refresh and footer indicators.
                                handleResponse(true, doRefresh, loadMore, message)
                            }
                        }
                    }
                }
            }).send()
    }


    private fun setupSwipeRefresh() {
        // Every swipe restarts paging from the first page through reload.
        swipeRefresh.setOnRefreshListener { reload() }
    }


    /**
     * Reloads the bookmark list from the first page.
     */
    private fun reload() {
        // Only a call that has already been sent is cancelled here, and its footer progress bar is
        // removed along with it.
        if (wallpaperCall != null && wallpaperCall!!.isExecuted) {
            wallpaperCall!!.cancel()
            if (progressContainer != null && progressBar != null)
                progressContainer.removeView(progressBar)
        }
        AppHelper.utils.showMessageOrList(
            wallpaperList.size,
            empty_text,
            rvBookmarkWallpaper,
            getString(R.string.please_wait_)
        )
        // Resetting the cursor makes the next successful response clear the list, so the refreshed
        // first page replaces the old rows rather than appending to them.
        lastId = "0"
        swipeRefresh?.isRefreshing = true

        if (networkHelper!!.isConnected()) {
            loadBookmarks(lastId, true, false)
            AppHelper.utils.showMessageOrList(
                wallpaperList.size,
                empty_text,
                rvBookmarkWallpaper,
                getString(R.string.please_wait_)
            )
        } else {
            // Offline, no callback will ever stop the spinner, so it is stopped here directly.
            swipeRefresh?.isRefreshing = false
            AppHelper.utils.showErrorSnackbar(
                context!!,
                rvBookmarkWallpaper,
                getString(R.string.err_no_connection)
            )
        }
    }


    /**
     * Loads the bookmarks that follow the last loaded id.
     */
    private fun loadNextPage() {
        // Continues from the field lastId. loadMore true lets handleResponse remove the footer bar
        // if the list is still empty.
        if (networkHelper!!.isConnected()) {
            loadBookmarks(lastId, false, true)
        } else {
            AppHelper.utils.showErrorSnackbar(
                context!!,
                rvBookmarkWallpaper,
                getString(R.string.err_no_connection)
            )
        }
    }


    /**
     * Entry point for paging. When hasMore is false it makes no request and only removes the
     * footer progress bar.
     */
    fun maybeLoadNextPage() {
        if (hasMore) loadNextPage() else {
            if (progressContainer != null && progressBar != null)
                progressContainer.removeView(progressBar)
        }
    }

    /**
     * Shows the message on failure and stops the loading indicators.
     */
    private fun handleResponse(
        isSuccess: Boolean,
        doRefresh: Boolean,
        loadMore: Boolean,
        message: String
    ) {
        // Only failures produce a toast. With an empty list, a refresh or a next-page load removes
        // the footer bar, and a refresh also stops the spinner. With rows present, only a refresh
        // spinner is stopped. The initial load, where both flags are false, leaves the indicators
        // unchanged.
        if (!isSuccess) Toast.makeText(context!!, message, Toast.LENGTH_SHORT).show()
        if (wallpaperList.size == 0) {
            if (loadMore || doRefresh) {
                if (progressContainer != null && progressBar != null)
                    progressContainer.removeView(progressBar)
                if (doRefresh)
                    swipeRefresh?.isRefreshing = false
            }
        } else
            if (doRefresh)
                swipeRefresh?.isRefreshing = false
    }

    /**
     * Sends a BookmarkRequest through enqueue. Storing it in wallpaperCall replaces the reference
     * to any list call still in flight, so onDestroyView and reload then cancel the delete
     * instead.
     */
    private fun deleteBookmark(position: Int, id: String, uniqueId: String) {
        wallpaperCall = BookmarkRequest(
            context!!,
            session?.userId!!,
            id,
            "wallpaper",
            uniqueId,
            object : CommentCallback {
                override fun onFailed(status: Int, content: JsonElement?) {
                    // Same guard as in loadBookmarks: a response after the view is destroyed is
                    // ignored.
                    if (view == null) return
                    AppHelper.utils.showErrorSnackbar(
                        context!!,
                        layoutRootView,
                        getString(R.string.err_message)
                    )
                }

                override fun onSuccess(status: Int, content: JsonElement?) {
                    if (view == null) return
                    content?.let {
                        when (status) {
                            // Status 0 carries the server's explanation, shown as an error
                            // snackbar. The list is left unchanged.
                            0 -> {
                                AppHelper.utils.showErrorSnackbar(
                                    context!!, layoutRootView,
                                    content.asJsonObject.get("message").asString
                                )
                            }
                            1 -> {
                                // The row is found by its id rather than by the position captured
                                // when the delete was confirmed, since the list may have changed
                                // before the response arrives.
                                val row = wallpaperList.indexOfFirst { it.id == id }
                                if (row != -1) {
                                    wallpaperList.removeAt(row)
                                    adapter?.notifyItemRemoved(row)
                                    adapter?.notifyDataSetChanged()
                                }
                                // After the last row is removed, the empty-bookmark text replaces
                                // the list.
                                AppHelper.utils.showMessageOrList(
                                    wallpaperList.size,
                                    empty_text,
                                    rvBookmarkWallpaper,
                                    getString(R.string.empty_bookmark)
                                )
                                AppHelper.utils.showSuccessSnackbar(
                                    context!!, layoutRootView,
                                    content.asJsonObject.get("message").asString
                                )

                            }
                        }
                    }
                }
            }).enqueue()
    }

    /**
     * setCancelable(false) means that only the two buttons close the dialog. Confirm starts the
     * delete first, then dismisses the dialog.
     */
    private fun showDeleteConfirm(context: Context, position: Int, id: String, uniqueId: String): Unit {
        AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.confirm_delete))
            setCancelable(false)
            setPositiveButton(
                context.getString(R.string.confirm)
            ) { dialog, which ->
                deleteBookmark(position, id, uniqueId)
                dialog.cancel()
            }

            setNegativeButton(
                context.getString(R.string.cancel)
            ) { dialog, which -> dialog.cancel() }
        }.create().show()
    }
}
