/*
 * Shows the chapter bookmarks for prefs.userId in a paged list with pull-to-refresh, opening a row
 * in detail, and deleting a row after confirmation. setupViews creates the helpers and adapter and
 * loads the first page. fetchBookmarks parses each JSON page into BookmarkChapter rows and appends
 * them to the chapters list that the adapter shares; lastBookmarkId is the paging cursor and
 * hasMore decides whether continueLoading asks for more. refreshChapters resets the cursor to "0",
 * so the next successful reply clears the list and reloads it. Returning from
 * ChapterDetailActivity with request code 200 removes the row at the position it reports, and
 * currentCall holds whichever request was started last.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.BookmarkListRequest
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkChapterAdapter
import com.evmedor.sacred.model.bookmark.BookmarkChapter
import com.evmedor.sacred.screen.ChapterDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import retrofit2.Call

/**
 * Acts as the adapter's click listener: onItemClick asks to delete a row and onLayoutClick opens
 * one. Both index chapters by adapter position, so that position must still be valid in the list
 * when the click arrives.
 */
class BookmarkChapterFragment : Fragment(), BookmarkChapterAdapter.OnDataClickListener {

    /**
     * Created in setupViews. Because it is lateinit, any connectivity check made before setupViews
     * has run would throw.
     */
    private lateinit var networkChecker: NetworkChecker
    /**
     * Read with !! in both requests, so a request started before setupViews has run would throw.
     */
    private var prefs: AppPreferences? = null

    private var adapter: BookmarkChapterAdapter? = null
    /**
     * Passed by reference to the adapter, so each add, clear or remove here shows on screen after
     * a notify call, without handing the adapter a new list.
     */
    private var chapters: ArrayList<BookmarkChapter> = arrayListOf()
    /**
     * Holds whichever request was started last, either a list page or a delete. Each new request
     * replaces the handle, so only the latest one can be cancelled.
     */
    private var currentCall: Call<JsonElement>? = null

    /**
     * Paging cursor sent with each list request. "0" asks for the first page and also makes the
     * success handler clear the list before adding rows.
     */
    private var lastBookmarkId = "0"
    /**
     * Page size taken from the reply's limit. It keeps its old value when a reply has none, and
     * while it is 0 every page counts as full.
     */
    private var pageLimit = 0
    /**
     * Becomes false once a page comes back shorter than pageLimit, for example 7 rows with a limit
     * of 10. continueLoading then stops fetching.
     */
    private var hasMore = true
    /**
     * Sent to the detail screen as the string "true" or "false", not as a Boolean.
     */
    private var bookmarkFlag = ""
    /**
     * Id of the row opened last, kept so that onActivityResult can report it after the detail
     * screen closes.
     */
    private var selectedBookmarkId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookmark_chapter_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews must run first, because it creates networkChecker and prefs, which the
        // refresh listener's path relies on.
        setupViews()
        setupSwipeRefresh()
    }

    override fun onItemClick(adapterPosition: Int) {
        // Deleting needs the network, so when offline the dialog is never shown and a snackbar
        // explains why.
        if (networkChecker.isConnected()) {
            // Parsed rows hold "" instead of null for missing fields, so the !! on id and uniqueId
            // holds for every row built by fetchBookmarks.
            showDeleteConfirm(
                requireContext(),
                adapterPosition,
                chapters[adapterPosition].id!!,
                chapters[adapterPosition].uniqueId!!
            )
        } else {
            AppHelper.utils.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                getString(R.string.err_no_connection)
            )
        }
    }

    override fun onLayoutClick(adapterPosition: Int) {
        // Only the exact status "enable" counts as bookmarked; any other value, including "",
        // sends "false".
        bookmarkFlag = if (chapters[adapterPosition].bookmarkStatus == "enable") "true" else "false"
        selectedBookmarkId = chapters[adapterPosition].id!!
        // Request code 200 is the value onActivityResult matches on. The position is sent as a
        // string and is read back as a string.
        startActivityForResult(
            Intent(requireContext(), ChapterDetailActivity::class.java)
                .putExtra("title", chapters[adapterPosition].title)
                .putExtra("desc", chapters[adapterPosition].description)
                .putExtra("bookmarkId", chapters[adapterPosition].id)
                .putExtra("bookmark", bookmarkFlag)
                .putExtra("uniqueId", chapters[adapterPosition].uniqueId)
                .putExtra("fromBookmark", "true")
                .putExtra("position", adapterPosition.toString()),
            200
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                (requireActivity() as HomeActivity).addBookmarkId(selectedBookmarkId)
                if (data.hasExtra("position")) {
                    // A non-empty position must be a numeric index inside chapters: "3" removes
                    // the fourth row, while a non-numeric value or one past the end throws.
                    if (data.getStringExtra("position") != "") {
                        data.getStringExtra("position")?.let {
                            chapters.removeAt(it.toInt())
                        }
                        // The whole list is redrawn, and the empty-bookmark message is passed
                        // along with the new count for the case where the last row was removed.
                        adapter?.notifyDataSetChanged()
                        AppHelper.utils.showMessageOrList(
                            chapters.size,
                            view?.findViewById<TextView>(ViewIds.tvMessage),
                            view?.findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
                            getString(R.string.empty_bookmark)
                        )
                    }
                }
            }
        }
    }

    private fun setupViews() {
        networkChecker = NetworkChecker(requireContext())
        prefs = AppPreferences(requireContext())

        (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh))
            .setColorSchemeResources(R.color.primary)

        // Shows the waiting text while the first page loads. chapters is usually empty here, but
        // it is a field of the fragment, so it keeps its rows when only the view is rebuilt.
        AppHelper.utils.showMessageOrList(
            chapters.size,
            requireView().findViewById<TextView>(ViewIds.tvMessage),
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
            getString(R.string.please_wait_)
        )

        // The adapter is attached only when the list view is found; otherwise adapter stays null
        // and every adapter?. call below is skipped.
        if (requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkChapter) != null){
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkChapter).layoutManager = LinearLayoutManager(requireContext())
            adapter = BookmarkChapterAdapter(requireContext(), this, this, chapters)
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkChapter).adapter = adapter

        }

        // The first load passes neither the refresh flag nor the load-more flag, so
        // updateLoadingState shows no toast and leaves the spinners alone for it.
        if (networkChecker.isConnected()) fetchBookmarks(lastBookmarkId, false, false)
        else AppHelper.utils.showErrorSnackbar(
            requireContext(),
            requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
            getString(R.string.err_no_connection)
        )
    }

    private fun setupSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
            .setOnRefreshListener { refreshChapters() }
    }

    /**
     * With isVisible false the list reloads without showing the pull spinner; the default shows
     * the spinner as if the user had pulled.
     */
    fun refreshChapters(isVisible: Boolean = true) {
        if (currentCall != null) {
            // Only a call that has already been started is cancelled. The load-more progress bar
            // is then taken out of its layout, since that page will not arrive.
            if (currentCall!!.isExecuted()) {
                currentCall!!.cancel()
                if (view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null){
                    if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null) view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)
                        ?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
                }
            }
        }

        AppHelper.utils.showMessageOrList(
            chapters.size,
            view?.findViewById<TextView>(ViewIds.tvMessage),
            view?.findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
            getString(R.string.please_wait_)
        )

        // Resetting the cursor makes the next successful reply clear the list before adding rows,
        // so the old rows stay on screen until then.
        lastBookmarkId = "0"

        if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null && isVisible)
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = true

        if (networkChecker.isConnected()) {
            fetchBookmarks(lastBookmarkId, true, false)
            AppHelper.utils.showMessageOrList(
                chapters.size,
                view?.findViewById<TextView>(ViewIds.tvMessage),
                view?.findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
                getString(R.string.please_wait_)
            )
        } else {
            // When offline, the spinner that was turned on above is turned off again straight
            // away.
            if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null)
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = false

            AppHelper.utils.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * id is the cursor: "0" for the first page, otherwise the last row id of the previous page.
     * send() starts the request, and its handle is kept in currentCall.
     */
    private fun fetchBookmarks(id: String, isRefreshing: Boolean, isLoadMore: Boolean) {
        currentCall = BookmarkListRequest(
            requireContext(),
            prefs?.userId!!, "chapter",
            id, object : CommentCallback {
                override fun onSuccess(statusCode: Int, res: JsonElement?) {
                    // The reply can arrive after the view is gone; this early return keeps the
                    // view lookups and requireContext out of that case.
                    if (view == null) return
                    if (res != null) {
                        // Status 1 means success and 0 means a server-side failure that carries a
                        // message. Any other code is ignored, which leaves the spinners as they
                        // are.
                        when (statusCode) {
                            1 -> {
                                // Clearing the list when the first-page reply arrives, rather than
                                // at refresh time, keeps the old rows visible while the request is
                                // pending.
                                if (id == "0") {
                                    chapters.clear()
                                    adapter?.notifyDataSetChanged()
                                }

                                // Holds only this page's rows, so its size can be compared against
                                // pageLimit.
                                val lastChapters: ArrayList<BookmarkChapter> = arrayListOf()

                                if (res.asJsonObject.has("content")) {
                                    val response = res.asJsonObject.get("content").asJsonObject
                                    response?.let {
                                        if (it.has("limit")) pageLimit = it["limit"].asInt

                                        if (it.has("bookmarkList")) {
                                            val bookmarkList: JsonArray = it["bookmarkList"].asJsonArray
                                            if (bookmarkList.size() > 0) {
                                                // Each field falls back to "" when its key is absent
                                                // or JSON null, so no field of BookmarkChapter is
                                                // null after parsing.
                                                repeat(bookmarkList.size()) { index ->
                                                    lastChapters.add(
                                                        BookmarkChapter(
                                                            if (bookmarkList[index].asJsonObject.has("id")) if (!bookmarkList[index].asJsonObject["id"].isJsonNull) bookmarkList[index].asJsonObject["id"].asString else "" else "",
                                                            if (bookmarkList[index].asJsonObject.has("uniqueId")) if (!bookmarkList[index].asJsonObject["uniqueId"].isJsonNull) bookmarkList[index].asJsonObject["uniqueId"].asString else "" else "",
                                                            if (bookmarkList[index].asJsonObject.has("type")) if (!bookmarkList[index].asJsonObject["type"].isJsonNull) bookmarkList[index].asJsonObject["type"].asString else "" else "",
                                                            if (bookmarkList[index].asJsonObject.has("title")) if (!bookmarkList[index].asJsonObject["title"].isJsonNull) bookmarkList[index].asJsonObject["title"].asString else "" else "",
                                                            if (bookmarkList[index].asJsonObject.has("description")) if (!bookmarkList[index].asJsonObject["description"].isJsonNull) bookmarkList[index].asJsonObject["description"].asString else "" else "",
                                                            if (bookmarkList[index].asJsonObject.has("bookmarkStatus")) if (!bookmarkList[index].asJsonObject["bookmarkStatus"].isJsonNull) bookmarkList[index].asJsonObject["bookmarkStatus"].asString else "" else "",
                                                            if (bookmarkList[index].asJsonObject.has("bookmarkDate")) if (!bookmarkList[index].asJsonObject["bookmarkDate"].isJsonNull) bookmarkList[index].asJsonObject["bookmarkDate"].asString else "" else ""
                                                        )
                                                    )

                                                    // The last row's id becomes the cursor for the next
                                                    // page, "" when the row came without one.
                                                    lastBookmarkId = lastChapters.last().id!!
                                                }
                                            }
                                        }

                                        // Trace: a limit of 10 with 10 rows gives hasMore true, so
                                        // continueLoading asks for the page after the last id,
                                        // while 7 rows gives false. A reply without bookmarkList
                                        // gives 0 rows, which is false unless pageLimit is 0.
                                        hasMore = lastChapters.size >= pageLimit

                                        chapters.addAll(lastChapters)

                                        adapter?.notifyDataSetChanged()
                                        AppHelper.utils.showMessageOrList(
                                            chapters.size,
                                            view?.findViewById<TextView>(ViewIds.tvMessage),
                                            view?.findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
                                            getString(R.string.empty_bookmark)
                                        )
                                    }
                                }

                                // Once there is no further page, the load-more progress bar is
                                // removed from its layout.
                                if (!hasMore) {
                                    if (view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null){
                                        if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null) view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)
                                            ?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
                                    }

                                }

                                // On success this message is never displayed, because
                                // updateLoadingState shows a toast only when success is false.
                                updateLoadingState(true, isRefreshing, isLoadMore, getString(R.string.no_wallpapers))

                            }
                            0 -> {
                                // The message key is read without a has check on this path, and
                                // its text becomes the toast for a failed pull refresh.
                                updateLoadingState(
                                    false,
                                    isRefreshing,
                                    isLoadMore,
                                    res.asJsonObject["message"].asString
                                )
                            }
                        }
                    }
                }

                override fun onFailed(code: Int, msg: JsonElement?) {
                    if (view == null) return
                    // Transport failures take the same path as a status of 0, but with a generic
                    // error message.
                    updateLoadingState(
                        false,
                        isRefreshing,
                        isLoadMore,
                        getString(R.string.err_message)
                    )
                }
            }
        ).send()
    }

    /**
     * Only turns off the pull spinner, removes the load-more bar and shows a failure toast; it
     * never adds or removes rows.
     */
    private fun updateLoadingState(
        success: Boolean,
        isRefreshing: Boolean,
        isLoadMore: Boolean,
        message: String
    ) {

        // Failure text is shown only for a pull refresh; a failed first load or load-more stays
        // silent.
        if (!success && isRefreshing) Toast.makeText(
            requireContext(), message, Toast.LENGTH_SHORT
        ).show()

        // If the list is empty after a refresh or load-more, the load-more bar is removed as well;
        // when rows are present, only the pull spinner is reset.
        if (chapters.size == 0) {
            if (isLoadMore || isRefreshing) {
                if (view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null){
                    if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null) view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)
                        ?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
                }

                if (isRefreshing) {
                    if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null)
                        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing =
                            false

                }
            }

        } else {
            if (isRefreshing) {
                if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null)
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = false
            }
        }
    }

    /**
     * Passes the cursor left by the previous page, so the new rows are appended after the current
     * ones.
     */
    private fun fetchMore() {
        if (networkChecker.isConnected()) fetchBookmarks(
            lastBookmarkId,
            isRefreshing = false,
            isLoadMore = true
        )
        else AppHelper.utils.showErrorSnackbar(
            requireContext(),
            requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
            getString(R.string.err_no_connection)
        )
    }

    /**
     * Public entry point for loading the next page. When hasMore is false it only removes the
     * load-more progress bar.
     */
    fun continueLoading() {
        if (hasMore) fetchMore()
        else {
            if (view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore) != null){
                if (view?.findViewById<ProgressBar>(ViewIds.progressLoadMore) != null)
                    view?.findViewById<LinearLayout>(ViewIds.layoutLoadMore)
                        ?.removeView(view?.findViewById<ProgressBar>(ViewIds.progressLoadMore))
            }

        }
    }

    /**
     * The reply removes the row by its id rather than by pos, the adapter position captured when
     * the dialog opened, since a refresh or another delete may have moved the row by then.
     */
    private fun removeBookmark(pos: Int, id: String, uniqueId: String) {
        // Stored in currentCall like the list request, so a later refresh or onDestroyView can
        // cancel this delete while it is still pending.
        currentCall = BookmarkRequest(
            requireContext(),
            prefs?.userId!!,
            id,
            "chapter",
            uniqueId,
            object : CommentCallback {
                override fun onFailed(code: Int, msg: JsonElement?) {
                    if (view == null) return
                    AppHelper.utils.showErrorSnackbar(
                        requireContext(),
                        requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                        getString(R.string.err_message)
                    )
                }

                override fun onSuccess(statusCode: Int, res: JsonElement?) {
                    if (view == null) return
                    if (res != null) {
                        when (statusCode) {
                            1 -> {
                                (requireActivity() as HomeActivity).addBookmarkId(id)
                                // The row is found again by its id; a refresh or another delete may
                                // have moved or dropped it while the request was pending.
                                val row = chapters.indexOfFirst { it.id == id }
                                // An index of -1 means the row is already gone, for example after
                                // a refresh, so nothing is removed in that case.
                                if (row != -1){
                                    chapters.removeAt(row)
                                    adapter?.notifyItemRemoved(row)
                                    adapter?.notifyDataSetChanged()
                                }
                                AppHelper.utils.showMessageOrList(
                                    chapters.size,
                                    view?.findViewById<TextView>(ViewIds.tvMessage),
                                    view?.findViewById<RecyclerView>(ViewIds.rvBookmarkChapter),
                                    getString(R.string.empty_bookmark)
                                )

                                // The server's message is read without a has check and shown as
                                // the success text.
                                AppHelper.utils.showSuccessSnackbar(
                                    requireContext(),
                                    requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                                    res.asJsonObject["message"].asString
                                )

                            }
                            // A status of 0 keeps the row and shows the server's message as an
                            // error.
                            0 -> AppHelper.utils.showErrorSnackbar(
                                requireContext(),
                                requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView),
                                res.asJsonObject["message"].asString
                            )
                        }
                    }
                }
            }
        ).enqueue()
    }

    /**
     * pos is only passed through to removeBookmark. Because the dialog is not cancelable, it can
     * be left only through its two buttons.
     */
    private fun showDeleteConfirm(context: Context, pos: Int, id: String, uniqueId: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.confirm_delete))
            .setCancelable(false)
            .setPositiveButton(
                context.getString(R.string.confirm)
            ) { di, _ ->
                removeBookmark(pos, id, uniqueId)
                di.cancel()
            }
            .setNegativeButton(
                context.getString(R.string.cancel)
            ) { di, _ -> di.cancel() }

        //Create alert dialog object
        val dialog = builder.create()

        dialog.show()
    }

    override fun onDestroyView() {
        // Cancels the most recent request before the view is torn down; the view == null checks in
        // the callbacks cover any reply that still arrives.
        currentCall?.cancel()
        super.onDestroyView()
    }

}
