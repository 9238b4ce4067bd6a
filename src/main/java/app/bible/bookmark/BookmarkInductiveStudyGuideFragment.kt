/*
 * Shows the signed-in user's inductive study guide bookmarks as a paged list, fetched from the
 * server, and lets the user open one in a detail screen or delete it after a confirmation dialog.
 * Startup runs setupViews, which attaches the adapter to the shared bookmarks list and requests
 * the first page with cursor "0". The list callback parses each JSON item into a
 * BookmarkInductiveStudyGuide, appends it and advances pageCursor, while limit and hasMore decide
 * whether further pages are requested. Swipe refresh resets the cursor to "0", so the next
 * successful response clears the list before appending. bookmarkCall always holds the most
 * recently started request, and reloadBookmarks and onDestroyView cancel it.
 */
package app.bible.bookmark

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkInductiveStudyGuideAdapter
import com.evmedor.sacred.model.bookmark.BookmarkInductiveStudyGuide
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.InductiveStudyGuideDetailActivity

import app.network.request.BookmarkListRequest
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import com.google.gson.JsonElement

import retrofit2.Call

/**
 * Implements the adapter's click listener: onLayoutClick opens a row's detail screen and
 * onItemClick starts deleting that row.
 */
class BookmarkInductiveStudyGuideFragment : Fragment(), BookmarkInductiveStudyGuideAdapter.OnDataClickListener {
    /**
     * Stays null if setupViews finds no RecyclerView; every later use goes through ?. so
     * notifications are then skipped.
     */
    private var bookmarkAdapter: BookmarkInductiveStudyGuideAdapter? = null
    private var networkChecker: NetworkChecker? = null
    private var authStore: AppPreferences? = null
    /**
     * Shared by the list and delete requests, because deleteBookmark also assigns it, so a cancel
     * reaches whichever request was started last.
     */
    private var bookmarkCall: Call<JsonElement>? = null
    /**
     * Page size reported by the server and compared against each page's item count. While it is
     * still 0, any page, even an empty one, leaves hasMore true.
     */
    private var limit: Int = 0
    /**
     * The one backing list, handed to the adapter's constructor, so each change to it must be
     * followed by an adapter notification.
     */
    private val bookmarks: ArrayList<BookmarkInductiveStudyGuide> = ArrayList()
    /**
     * "0" asks for the first page; otherwise it holds the id of the last item received, e.g. a
     * page with ids 5, 9, 12 leaves "12" for the next request.
     */
    private var pageCursor = "0"
    private var hasMore = true
    /**
     * Taken from the most recent list response and passed as the "url" extra for whichever row is
     * opened.
     */
    private var pdfPath = ""
    /**
     * Set in onLayoutClick and reported to HomeActivity when the detail screen returns RESULT_OK.
     */
    private var selectedBookmarkId = ""

    /**
     * Inflates without attaching to the container; the fragment manager adds the returned view
     * itself.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_bookmark_inductive_study_guide, container, false)
    }

    /**
     * Both helpers call requireView(), which only works from this point on, after onCreateView has
     * returned a view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { reloadBookmarks() }
    }


    /**
     * Builds the helpers, shows the waiting text while the list is empty, binds the adapter and
     * starts the first fetch. context!! throws if the fragment is not attached.
     */
    private fun setupViews() {
        networkChecker = NetworkChecker(context)
        authStore = AppPreferences(context!!)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(R.color.primary)
        AppHelper.showMessageOrList(bookmarks.size, view?.findViewById<TextView>(R.id.tvMessage), view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.please_wait_))

        // The recycler is looked up before use; without it the adapter is never created.
        if (view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive) != null) {
            requireView().findViewById<RecyclerView>(R.id.rvBookmarkInductive).layoutManager = LinearLayoutManager(context)
            bookmarkAdapter = BookmarkInductiveStudyGuideAdapter(
                context!!, this, this, this@BookmarkInductiveStudyGuideFragment.bookmarks)
            requireView().findViewById<RecyclerView>(R.id.rvBookmarkInductive).adapter = bookmarkAdapter
        }

        // Offline, no request is sent and only a snackbar appears; a swipe refresh or
        // loadMoreIfNeeded is what retries here.
        if (networkChecker!!.isConnected()) {
            fetchBookmarks(pageCursor, false, false)
        } else {
            AppHelper.showErrorSnackbar(context!!, requireView().findViewById<ConstraintLayout>(R.id.layoutRootView), getString(R.string.err_no_connection))
        }
    }

    /**
     * Requests the page after pageCursor with isLoadMore set, so updateLoadingState can clear the
     * load-more progress if the list is still empty.
     */
    private fun loadNextPage() {
        if (networkChecker!!.isConnected()) {
            fetchBookmarks(pageCursor, false, true)
        } else {
            AppHelper.showErrorSnackbar(context!!, requireView().findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.err_no_connection))
        }
    }

    /**
     * Public entry for fetching more rows. Once hasMore is false it removes the load-more
     * ProgressBar instead. Nothing in this class adds that bar back.
     */
    fun loadMoreIfNeeded() {
        if (hasMore) {
            loadNextPage()
        } else {
            // After the bar has been removed, findViewById returns null for it, so repeated calls
            // do nothing.
            if (view?.findViewById<LinearLayout>(R.id.layoutLoadMore) != null) {
                if (view?.findViewById<ProgressBar>(R.id.progressLoadMore) != null) {
                    requireView().findViewById<LinearLayout>(R.id.layoutLoadMore).removeView(requireView().findViewById<ProgressBar>(R.id.progressLoadMore))
                }
            }
        }
    }

    /**
     * Restarts paging from the first page and turns the refresh indicator on. The old items stay
     * visible until a successful response clears them.
     */
    private fun reloadBookmarks() {
        // isExecuted is true once the request has been started, so only a started call is
        // cancelled and its load-more progress removed.
        if (bookmarkCall != null && bookmarkCall!!.isExecuted) {
            bookmarkCall!!.cancel()
            if (view?.findViewById<LinearLayout>(R.id.layoutLoadMore) != null) {
                if (view?.findViewById<ProgressBar>(R.id.progressLoadMore) != null) {
                    requireView().findViewById<LinearLayout>(R.id.layoutLoadMore).removeView(requireView().findViewById<ProgressBar>(R.id.progressLoadMore))
                }
            }
        }

        AppHelper.showMessageOrList(bookmarks.size, view?.findViewById<TextView>(R.id.tvMessage), view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.please_wait_))

        // The success callback compares its cursor with "0" to decide whether to clear the list,
        // so this reset is what makes the refresh replace rather than append.
        pageCursor = "0"
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }

        if (networkChecker!!.isConnected()) {
            fetchBookmarks(pageCursor, isRefresh = true, isLoadMore = false)
            // Runs straight after the request starts, while bookmarks still holds the previous
            // items, so the count passed here is the old one.
            AppHelper.showMessageOrList(bookmarks.size, view?.findViewById<TextView>(R.id.tvMessage), view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.please_wait_))
        } else {
            // Offline, the indicator switched on above is switched off again, since no callback
            // will do it.
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
            AppHelper.showErrorSnackbar(context!!, requireView().findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.err_no_connection))
        }
    }

    /**
     * Shows message as a toast only when success is false, then tidies the indicators. Empty list
     * on refresh: the load-more bar is removed and the spinner stopped. Empty list on load-more:
     * only the bar is removed. Non-empty list on refresh: only the spinner stops. The first load
     * (both flags false) changes no indicator.
     */
    private fun updateLoadingState(success: Boolean, isRefresh: Boolean, isLoadMore: Boolean, message: String) {
        if (!success) {
            Toast.makeText(context!!, message, Toast.LENGTH_SHORT).show()
        }
        // empty bookmarks
        if (bookmarks.size == 0) {
            if (isLoadMore || isRefresh) {
                if (view?.findViewById<LinearLayout>(R.id.layoutLoadMore) != null) {
                    if (view?.findViewById<ProgressBar>(R.id.progressLoadMore) != null) {
                        requireView().findViewById<LinearLayout>(R.id.layoutLoadMore).removeView(requireView().findViewById<ProgressBar>(R.id.progressLoadMore))
                    }
                }
                if (isRefresh && view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
        } else {
            if (isRefresh) {
                if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
        }
    }

    /**
     * Requests one page of bookmarks of type "inductive_study_guide" for the stored user id. The
     * !! throws if authStore has no user id. The cursor, isRefresh and isLoadMore values are
     * captured by the callback.
     */
    private fun fetchBookmarks(cursor: String, isRefresh: Boolean, isLoadMore: Boolean) {
        bookmarkCall = BookmarkListRequest(context!!, authStore?.userId!!, "inductive_study_guide", cursor, object : CommentCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(code: Int, response: JsonElement?) {
                // A response that arrives after the view is destroyed is dropped, because the code
                // below looks up views and calls requireView().
                if (view == null) return
                if (response != null) {
                    // 1 means success and 0 means a server error with a message; any other code is
                    // ignored, leaving the spinners as they are.
                    when (code) {
                        1 -> {
                            // The first page replaces the whole list; later pages are appended
                            // below.
                            if (cursor == "0") {
                                bookmarks.clear()
                                bookmarkAdapter?.notifyDataSetChanged()
                            }
                            // load items onSuccess
                            var pageBookmarks = ArrayList<BookmarkInductiveStudyGuide>()

                            // Without a "content" object, the list, limit and hasMore are all left
                            // unchanged.
                            if (response.asJsonObject.has("content")) {
                                val objContent = response.asJsonObject["content"].asJsonObject
                                if (objContent != null) {
                                    // limit
                                    if (objContent.has("limit")) {
                                        limit = objContent["limit"].asInt
                                    }
                                    // url
                                    if (objContent.has("pdfPath")) {
                                        pdfPath = objContent["pdfPath"].asString
                                    }
                                    // inductive
                                    if (objContent.has("bookmarkList")) {
                                        // Each string field defaults to "" when it is absent or
                                        // JSON null, so ids handed to the adapter are never null.
                                        val jArr = objContent["bookmarkList"].asJsonArray
                                        if (jArr.size() > 0) {
                                            for (i in 0 until jArr.size()) {
                                                var id = ""
                                                if (jArr[i].asJsonObject.has("id")) {
                                                    id = if (!jArr[i].asJsonObject["id"].isJsonNull) {
                                                        jArr[i].asJsonObject["id"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var uniqueId = ""
                                                if (jArr[i].asJsonObject.has("uniqueId")) {
                                                    uniqueId = if (!jArr[i].asJsonObject["uniqueId"].isJsonNull) {
                                                        jArr[i].asJsonObject["uniqueId"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var type = ""
                                                if (jArr[i].asJsonObject.has("type")) {
                                                    type = if (!jArr[i].asJsonObject["type"].isJsonNull) {
                                                        jArr[i].asJsonObject["type"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var title = ""
                                                if (jArr[i].asJsonObject.has("title")) {
                                                    title = if (!jArr[i].asJsonObject["title"].isJsonNull) {
                                                        jArr[i].asJsonObject["title"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var description = ""
                                                if (jArr[i].asJsonObject.has("description")) {
                                                    description = if (!jArr[i].asJsonObject["description"].isJsonNull) {
                                                        jArr[i].asJsonObject["description"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var bookmarkStatus = ""
                                                if (jArr[i].asJsonObject.has("bookmarkStatus")) {
                                                    bookmarkStatus = if (!jArr[i].asJsonObject["bookmarkStatus"].isJsonNull) {
                                                        jArr[i].asJsonObject["bookmarkStatus"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var file = ""
                                                if (jArr[i].asJsonObject.has("file")) {
                                                    file = if (!jArr[i].asJsonObject["file"].isJsonNull) {
                                                        jArr[i].asJsonObject["file"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                var bookmarkDate = ""
                                                if (jArr[i].asJsonObject.has("bookmarkDate")) {
                                                    bookmarkDate = if (!jArr[i].asJsonObject["bookmarkDate"].isJsonNull) {
                                                        jArr[i].asJsonObject["bookmarkDate"].asString
                                                    } else {
                                                        ""
                                                    }
                                                }

                                                // Arguments follow the model's constructor order;
                                                // the JSON "file" value becomes the row's file name
                                                // used in onLayoutClick.
                                                pageBookmarks.add(BookmarkInductiveStudyGuide(id, uniqueId, type, title, description, bookmarkStatus, file, bookmarkDate))
                                                // the last item's id is the cursor for the next page
                                                pageCursor = id
                                            }
                                        }
                                    }

                                    // A full page suggests another may follow. With limit 10, a
                                    // page of 10 keeps hasMore true and a page of 7 sets it false.
                                    hasMore = pageBookmarks.size >= limit

                                    // The page is added in one step after parsing, so the adapter
                                    // is notified once per page.
                                    bookmarks.addAll(pageBookmarks)
                                    bookmarkAdapter?.notifyDataSetChanged()

                                    // From here the message text switches to the empty-bookmark
                                    // text, used whenever the count is 0.
                                    AppHelper.showMessageOrList(bookmarks.size, view?.findViewById<TextView>(R.id.tvMessage), view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.empty_bookmark))
                                }
                            }
                            // update loading state
                            if (!hasMore) {
                                // With no further pages, the load-more ProgressBar is removed so
                                // it stops showing.
                                if (view?.findViewById<LinearLayout>(R.id.layoutLoadMore) != null) {
                                    if (view?.findViewById<ProgressBar>(R.id.progressLoadMore) != null) {
                                        requireView().findViewById<LinearLayout>(R.id.layoutLoadMore).removeView(requireView().findViewById<ProgressBar>(R.id.progressLoadMore))
                                    }
                                }
                            }

                            // success is true, so this string is never shown; the call only
                            // updates the indicators.
                            updateLoadingState(true, isRefresh, isLoadMore, getString(R.string.no_wallpapers))
                        }
                        0 -> {
                            // Error replies carry their text in "message", which is shown as a
                            // toast.
                            val errMessage = response.asJsonObject["message"].asString
                            updateLoadingState(false, isRefresh, isLoadMore, errMessage)
                        }
                    }
                }
            }

            // Any transport failure shows the generic error text, and the spinners are updated as
            // for an error reply.
            override fun onFailed(code: Int, response: JsonElement?) {
                if (view == null) return
                val errMessage = getString(R.string.err_message)
                updateLoadingState(false, isRefresh, isLoadMore, errMessage)
            }
        }).send()
    }

    /**
     * Sends the bookmark request for this item's id and uniqueId. On success it tells the host
     * HomeActivity about the id and removes the row locally. The cast throws if the host is any
     * other activity.
     */
    private fun deleteBookmark(position: Int, id: String, uniqueId: String) {
        bookmarkCall = BookmarkRequest(context!!, authStore?.userId!!, id, "inductive_study_guide", uniqueId, object : CommentCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(code: Int, response: JsonElement?) {
                if (view == null) return
                if (response != null) {
                    when (code) {
                        1 -> {
                            (activity as HomeActivity).addBookmarkId(id)

                            // The row is found by its id rather than by the position captured when
                            // the dialog opened, which a refresh or another delete may have moved.
                            val row = bookmarks.indexOfFirst { it.id == id }
                            // -1 means the row has already left the list, for example after a
                            // refresh, so nothing is removed.
                            if (row != -1) {
                                bookmarks.removeAt(row)
                                bookmarkAdapter?.notifyItemRemoved(row)
                                bookmarkAdapter?.notifyDataSetChanged()
                            }

                            // Shows the empty-bookmark text once the last row has been deleted.
                            AppHelper.showMessageOrList(bookmarks.size, view?.findViewById<TextView>(R.id.tvMessage), view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.empty_bookmark))

                            // The snackbar text comes from the server's "message" field.
                            AppHelper.showSuccessSnackbar(context!!, requireView().findViewById<ConstraintLayout>(R.id.layoutRootView), response.asJsonObject["message"].asString)
                        }
                        0 -> {
                            AppHelper.showErrorSnackbar(context!!, requireView().findViewById<ConstraintLayout>(R.id.layoutRootView), response.asJsonObject["message"].asString)
                        }
                    }
                }
            }

            override fun onFailed(code: Int, response: JsonElement?) {
                // Ignored once the view is gone, as in the success branch.
                if (view == null) return
                AppHelper.showErrorSnackbar(context!!, requireView().findViewById<ConstraintLayout>(R.id.layoutRootView), getString(R.string.err_message))
            }
        }).enqueue()
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must pick confirm or
     * cancel. Confirm starts the delete and then closes the dialog.
     */
    private fun showDeleteDialog(context: Context, position: Int, id: String, uniqueId: String) {
        val alertDialogBuilder = AlertDialog.Builder(context)

        alertDialogBuilder.setTitle(context.getString(R.string.confirm_delete)).setCancelable(false).setPositiveButton(context.getString(R.string.confirm)) { dialog, _ ->
            deleteBookmark(position, id, uniqueId)
            dialog.cancel()
        }.setNegativeButton(context.getString(R.string.cancel), DismissDialogListener)

        alertDialogBuilder.create().show()
    }

    /**
     * Cancels the pending request before the view goes away; callbacks that still arrive are
     * stopped by their view == null checks.
     */
    override fun onDestroyView() {
        bookmarkCall?.cancel()
        super.onDestroyView()
    }

    /**
     * Holds no state, so this single object serves every dialog's cancel button.
     */
    object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Opens the detail screen with request code 200, which onActivityResult matches.
     * bookmarkStatus "enable" becomes the string "true"; any other value, including "", becomes
     * "false". Position is sent as a string so the detail screen can return it for removal.
     */
    override fun onLayoutClick(position: Int) {
        val bookmark = if (bookmarks[position].bookmarkStatus == "enable") {
            "true"
        } else {
            "false"
        }

        // The !! cannot fail for parsed rows, because fetchBookmarks stores "" for a missing id.
        selectedBookmarkId = bookmarks[position].id!!

        val intent = Intent(context, InductiveStudyGuideDetailActivity::class.java)
                .putExtra("title", bookmarks[position].title)
                .putExtra("url", pdfPath)
                .putExtra("fileName", bookmarks[position].fileName)
                .putExtra("bookmarkId", bookmarks[position].id)
                .putExtra("bookmark", bookmark)
                .putExtra("uniqueId", bookmarks[position].uniqueId)
                .putExtra("fromBookmark", "true")
                .putExtra("position", position.toString())
        startActivityForResult(intent, 200)
    }

    /**
     * Row taps here lead to deletion; the connection is checked before the dialog appears, so an
     * offline user sees only a snackbar.
     */
    override fun onItemClick(position: Int) {
        if (networkChecker!!.isConnected()) {
            showDeleteDialog(context!!, position, bookmarks[position].id!!, bookmarks[position].uniqueId!!)
        } else {
            AppHelper.showErrorSnackbar(context!!, requireView().findViewById<ConstraintLayout>(R.id.layoutRootView), getString(R.string.err_no_connection))
        }
    }

    /**
     * Handles the detail screen reporting the bookmark removed. On RESULT_OK with data, the id is
     * passed to HomeActivity and the row at the returned position is dropped, e.g. position "3"
     * removes the fourth item.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            (activity as HomeActivity).addBookmarkId(selectedBookmarkId)

            // An absent or empty position skips the list change, but the id has already been
            // reported above.
            val hasPosition = data.hasExtra("position") && data.getStringExtra("position") != ""

            if (hasPosition) {
                data.getStringExtra("position")?.let {
                    bookmarks.removeAt(it.toInt())
                }
                bookmarkAdapter?.notifyDataSetChanged()

                AppHelper.showMessageOrList(bookmarks.size, view?.findViewById<TextView>(R.id.tvMessage), view?.findViewById<RecyclerView>(R.id.rvBookmarkInductive), getString(R.string.empty_bookmark))
            }
        }
    }
}
