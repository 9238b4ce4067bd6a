/*
 * Shows the user's bookmarked daily devotionals in a swipe-to-refresh list, loaded page by page,
 * with the id of the last loaded item as the cursor for the next page. setupViews ties the adapter
 * to the shared bookmarks list and starts the first load. refreshBookmarks resets the cursor to
 * "0", and loadMore asks for the next page while hasMoreItems holds. Every server callback returns
 * early once the view is gone, and handleResult settles the spinners and shows failure toasts.
 * Tapping a row opens the detail screen with request code 200, while the adapter's other click
 * asks for confirmation and deletes the bookmark on the server before dropping the row.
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
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NavLabels
import app.facebook.auth.NetworkChecker
import app.network.request.BookmarkListRequest
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.bookmark.BookmarkDailyDevotionalListAdapter
import com.evmedor.sacred.model.bookmark.BookmarkDailyDevotional
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.google.gson.JsonElement
import retrofit2.Call

class BookmarkDevotionalFragment : Fragment(),
    BookmarkDailyDevotionalListAdapter.OnDataClickListener {

    /**
     * Created in setupViews. Every method that reads it with !! must run after onViewCreated.
     */
    private var connectivity: NetworkChecker? = null
    /**
     * Also created in setupViews. The prefs?.userId!! in both requests throws if it is still null.
     */
    private var prefs: AppPreferences? = null
    /**
     * Holds the most recent list or delete call, so refreshBookmarks can cancel a started call and
     * onDestroyView can cancel the pending one. Starting a delete overwrites a list call held
     * here.
     */
    private var request: Call<JsonElement>? = null
    /**
     * Null until setupViews finds the RecyclerView. Every notify call uses ?., so updates are
     * skipped while it is null.
     */
    private var adapter: BookmarkDailyDevotionalListAdapter? = null
    /**
     * Page size taken from the server's "limit" field. It stays 0 until a response carries it, and
     * while it is 0 any page, even an empty one, counts as full.
     */
    private var limit = 0
    /**
     * Handed to the adapter as its backing list. It is only changed in place and then followed by
     * a notify call, so the adapter keeps seeing the same instance.
     */
    val bookmarks = ArrayList<BookmarkDailyDevotional>()
    /**
     * Cursor sent with the next list request. "0" asks for the first page and makes the success
     * handler clear the list before appending.
     */
    private var lastId = "0"
    /**
     * Recomputed after each parsed page. For example, with limit 10, a page of 7 items sets it
     * false and loadMore stops requesting.
     */
    private var hasMoreItems = true
   /**
    * Id of the row last opened in the detail screen. It is reported to HomeActivity when that
    * screen returns RESULT_OK.
    */
   private var selectedBookmarkId =""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bookmark_daily_devotional, container, false)
    }

    /**
     * setupViews looks views up through requireView, so it can only run once the layout is
     * inflated, which is why it is called here and not in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setupViews()
        this.setupRefresh()
    }

    /**
     * A pull gesture goes to refreshBookmarks, which restarts from the first page.
     */
    fun setupRefresh() {
        this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener {
            this.refreshBookmarks()
        }
    }

    /**
     * Settles the UI after a load. A failure shows message as a toast, and on success message is
     * ignored. With an empty list, a load-more or refresh removes the footer progress bar and a
     * refresh also stops the spinner. With items present, only a refresh stops the spinner.
     */
    private fun handleResult(success: Boolean, isRefresh: Boolean, isLoadMore: Boolean, message: String) {
        if (!success) {
            Toast.makeText(this.requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        if (this.bookmarks.size == 0) {
            if (isLoadMore || isRefresh) {
                // Views are first looked up through view? so a missing view is skipped instead of
                // throwing. Once removed, the bar stays gone for the life of this view.
                if (this.view?.findViewById<LinearLayout>(ViewIds.progressLayout) != null && this.view?.findViewById<ProgressBar>(ViewIds.progressBar) != null) {
                    this.requireView().findViewById<LinearLayout>(ViewIds.progressLayout).removeView(this.requireView().findViewById<ProgressBar>(ViewIds.progressBar))
                }
                if (isRefresh && this.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
                    this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(false)
                }
            }
        } else if (isRefresh && this.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
            this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(false)
        }
    }

    /**
     * Requests one page of "daily_devotional" bookmarks after cursor. refresh and loadMore only
     * tell handleResult which indicators to clear. Status 1 parses and appends the page. Status 0
     * turns the server message into a toast. Any other code, or a null response, changes nothing.
     */
    fun loadBookmarks(cursor: String, refresh: Boolean, loadMore: Boolean) {
        this.request = BookmarkListRequest(this@BookmarkDevotionalFragment.requireContext(), prefs?.userId!!, "daily_devotional", cursor, object : CommentCallback {
            override fun onFailed(statusCode: Int, response: JsonElement?) {
                // The view may be destroyed before the reply arrives. Returning here keeps the
                // handler from touching views that no longer exist.
                if (view == null) return
                this@BookmarkDevotionalFragment.handleResult(false, refresh, loadMore, this@BookmarkDevotionalFragment.getString(R.string.err_message))
            }

            override fun onSuccess(statusCode: Int, response: JsonElement?) {
                if (view == null) return
                if (response != null && statusCode != 0 && statusCode == 1) {
                    // Cursor "0" requests the first page, so the current list is replaced
                    if (cursor == "0") {
                        this@BookmarkDevotionalFragment.bookmarks.clear()
                        this@BookmarkDevotionalFragment.adapter?.notifyDataSetChanged()
                    }

                    val loaded = ArrayList<BookmarkDailyDevotional>()
                    // A reply without "content" still reaches the hasMoreItems check and
                    // handleResult, with the list and limit unchanged.
                    if (response.asJsonObject.has("content")) {
                        val content = response.asJsonObject.get("content").asJsonObject
                        if (content != null) {
                            if (content.has("thumbPath")) {
                                // Stored in NavLabels as received. userEmail is later sent to the
                                // detail screen as the "url" extra.
                                NavLabels.userName = content.get("thumbPath").asString
                            }

                            if (content.has("bigPath")) {
                                NavLabels.userEmail = content.get("bigPath").asString
                            }

                            if (content.has("limit")) {
                                // If "limit" is absent, the value from an earlier page is kept.
                                this@BookmarkDevotionalFragment.limit = content.get("limit").asInt
                            }

                            if (content.has("bookmarkList")) {
                                val list = content.get("bookmarkList").asJsonArray
                                if (list.size() > 0) {
                                    // Each missing or JSON-null field becomes "", so a partial
                                    // item still builds. An element that is not an object throws
                                    // in asJsonObject.
                                    for (i in 0 until list.size()) {
                                        loaded.add(
                                            BookmarkDailyDevotional(
                                                if (list.get(i).asJsonObject.has("id") && !list.get(i).asJsonObject.get("id").isJsonNull) list.get(i).asJsonObject.get("id").asString else "",
                                                if (list.get(i).asJsonObject.has("uniqueId") && !list.get(i).asJsonObject.get("uniqueId").isJsonNull) list.get(i).asJsonObject.get("uniqueId").asString else "",
                                                if (list.get(i).asJsonObject.has("type") && !list.get(i).asJsonObject.get("type").isJsonNull) list.get(i).asJsonObject.get("type").asString else "",
                                                if (list.get(i).asJsonObject.has("title") && !list.get(i).asJsonObject.get("title").isJsonNull) list.get(i).asJsonObject.get("title").asString else "",
                                                if (list.get(i).asJsonObject.has("image") && !list.get(i).asJsonObject.get("image").isJsonNull) list.get(i).asJsonObject.get("image").asString else "",
                                                if (list.get(i).asJsonObject.has("width") && !list.get(i).asJsonObject.get("width").isJsonNull) list.get(i).asJsonObject.get("width").asString else "",
                                                if (list.get(i).asJsonObject.has("height") && !list.get(i).asJsonObject.get("height").isJsonNull) list.get(i).asJsonObject.get("height").asString else "",
                                                if (list.get(i).asJsonObject.has("dailyDate") && !list.get(i).asJsonObject.get("dailyDate").isJsonNull) list.get(i).asJsonObject.get("dailyDate").asString else "",
                                                if (list.get(i).asJsonObject.has("readingForToday") && !list.get(i).asJsonObject.get("readingForToday").isJsonNull) list.get(i).asJsonObject.get("readingForToday").asString else "",
                                                if (list.get(i).asJsonObject.has("prayer") && !list.get(i).asJsonObject.get("prayer").isJsonNull) list.get(i).asJsonObject.get("prayer").asString else "",
                                                if (list.get(i).asJsonObject.has("quote") && !list.get(i).asJsonObject.get("quote").isJsonNull) list.get(i).asJsonObject.get("quote").asString else "",
                                                if (list.get(i).asJsonObject.has("bookmarkStatus") && !list.get(i).asJsonObject.get("bookmarkStatus").isJsonNull) list.get(i).asJsonObject.get("bookmarkStatus").asString else "",
                                                if (list.get(i).asJsonObject.has("bookmarkDate") && !list.get(i).asJsonObject.get("bookmarkDate").isJsonNull) list.get(i).asJsonObject.get("bookmarkDate").asString else ""
                                            )
                                        )
                                        // The last loaded id is the cursor for the next page
                                        this@BookmarkDevotionalFragment.lastId = loaded.last().id!!
                                    }
                                }
                            }

                            // For example, with limit 10, a page of 10 keeps paging on and a page
                            // of 9 ends it.
                            this@BookmarkDevotionalFragment.hasMoreItems = loaded.size >= this@BookmarkDevotionalFragment.limit
                            this@BookmarkDevotionalFragment.bookmarks.addAll(loaded)
                            this@BookmarkDevotionalFragment.adapter?.notifyDataSetChanged()
                            // Runs after every parsed page with the new count, the message and
                            // list views, and the empty-bookmark text.
                            AppHelper.utils.showMessageOrList(this@BookmarkDevotionalFragment.bookmarks.size, this@BookmarkDevotionalFragment.view?.findViewById(ViewIds.tvMessage), this@BookmarkDevotionalFragment.view?.findViewById(ViewIds.rvBookmarkDailyDevotional), this@BookmarkDevotionalFragment.getString(R.string.empty_bookmark))
                        }
                    }

                    // Once the last page has arrived, the footer progress bar is removed so it
                    // stops showing below the list.
                    if (!this@BookmarkDevotionalFragment.hasMoreItems) {
                        if (this@BookmarkDevotionalFragment.view?.findViewById<LinearLayout>(ViewIds.progressLayout) != null && this@BookmarkDevotionalFragment.view?.findViewById<ProgressBar>(ViewIds.progressBar) != null) {
                            this@BookmarkDevotionalFragment.requireView().findViewById<LinearLayout>(ViewIds.progressLayout).removeView(this@BookmarkDevotionalFragment.requireView().findViewById<ProgressBar>(ViewIds.progressBar))
                        }
                    }

                    // success is true here, so this message string is never displayed.
                    this@BookmarkDevotionalFragment.handleResult(true, refresh, loadMore, this@BookmarkDevotionalFragment.getString(R.string.no_wallpapers))
                } else if (response != null && statusCode == 0) {
                    // Expects an error reply to be an object with a string "message"; any other
                    // shape throws here.
                    this@BookmarkDevotionalFragment.handleResult(false, refresh, loadMore, response.asJsonObject.get("message").asString)
                }
            }
        }).send()
    }

    /**
     * Must run after the view exists. It creates the helpers, wires the adapter to bookmarks and,
     * when online, loads from lastId, which is "0" on a new fragment. When offline it shows only a
     * snackbar, and nothing loads until a refresh.
     */
    fun setupViews() {
        this.connectivity = NetworkChecker(this@BookmarkDevotionalFragment.requireContext())
        this.prefs = AppPreferences(this@BookmarkDevotionalFragment.requireContext())
        this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setColorSchemeResources(R.color.primary)
        // The list area shows the please-wait text until the first page arrives.
        AppHelper.utils.showMessageOrList(this.bookmarks.size, this.requireView().findViewById(ViewIds.tvMessage), this.requireView().findViewById(ViewIds.rvBookmarkDailyDevotional), this.getString(R.string.please_wait_))
        if (this.requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkDailyDevotional) != null) {
            this.requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkDailyDevotional).setLayoutManager(LinearLayoutManager(this@BookmarkDevotionalFragment.requireContext()))
            this.adapter = BookmarkDailyDevotionalListAdapter(this@BookmarkDevotionalFragment.requireContext(), this@BookmarkDevotionalFragment, this, this.bookmarks)
            this.requireView().findViewById<RecyclerView>(ViewIds.rvBookmarkDailyDevotional).setAdapter(this.adapter)
        }

        // connectivity was assigned a few lines above, so the !! cannot fail here.
        if (this.connectivity!!.isConnected()) {
            this.loadBookmarks(this.lastId, false, false)
        } else {
            AppHelper.utils.showErrorSnackbar(this.requireContext(), this.requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView), this.getString(R.string.err_no_connection))
        }
    }

    /**
     * Continues from lastId with loadMore set, so handleResult clears the footer bar if the list
     * is still empty.
     */
    fun loadNextPage() {
        if (this.connectivity!!.isConnected()) {
            this.loadBookmarks(this.lastId, false, true)
        } else {
            AppHelper.utils.showErrorSnackbar(this.requireContext(), this.requireView().findViewById(ViewIds.rvBookmarkDailyDevotional), this.getString(R.string.err_no_connection))
        }
    }

    /**
     * Opens the detail screen with the row's fields as string extras. A bookmarkStatus of exactly
     * "enable" is sent as "true" and anything else as "false". The position also goes as a string
     * so onActivityResult can remove that row.
     */
    override fun onLayoutClick(position: Int) {
        val bookmark = if (this.bookmarks[position].bookmarkStatus == "enable") "true" else "false"
        selectedBookmarkId=this.bookmarks[position].id!!

        // onActivityResult acts only on request code 200.
        this.startActivityForResult(
            Intent(this@BookmarkDevotionalFragment.requireContext(), DailyDevotionalDetailActivity::class.java)
                .putExtra("title", this.bookmarks[position].title)
                .putExtra("desc", this.bookmarks[position].description)
                .putExtra("reading", this.bookmarks[position].readingForToday)
                .putExtra("prayer", this.bookmarks[position].prayer)
                .putExtra("dailyDate", this.bookmarks[position].dailyDate)
                .putExtra("url", NavLabels.userEmail)
                .putExtra("fileName", this.bookmarks[position].image)
                .putExtra("bookmark", bookmark)
                .putExtra("bookmarkId", this.bookmarks[position].id)
                .putExtra("uniqueId", this.bookmarks[position].uniqueId)
                .putExtra("fromBookmark", "true")
                .putExtra("position", position.toString()), 200)
    }

    /**
     * Checks the connection before the dialog opens, because the delete is a server call.
     */
    override fun onItemClick(position: Int) {
        if (this.connectivity!!.isConnected()) {
            this.showDeleteDialog(this@BookmarkDevotionalFragment.requireContext(), position, this.bookmarks[position].id!!, this.bookmarks[position].uniqueId!!)
        } else {
            AppHelper.utils.showErrorSnackbar(this.requireContext(), this.requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView), this.getString(R.string.err_no_connection))
        }
    }

    /**
     * Once the server confirms, the row is removed by its id rather than by the position captured
     * when the dialog opened, since a refresh or another delete may have moved it by then.
     */
    private fun deleteBookmark(position: Int, id: String, uniqueId: String) {
        this.request = BookmarkRequest(this@BookmarkDevotionalFragment.requireContext(), prefs?.userId!!, id, "daily_devotional", uniqueId, object : CommentCallback {
            override fun onFailed(statusCode: Int, response: JsonElement?) {
                if (view == null) return
                AppHelper.utils.showErrorSnackbar(this@BookmarkDevotionalFragment.requireContext(), this@BookmarkDevotionalFragment.requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView), this@BookmarkDevotionalFragment.getString(R.string.err_message))
            }

            override fun onSuccess(statusCode: Int, response: JsonElement?) {
                if (view == null) return
                if (response != null && statusCode != 0 && statusCode == 1) {
                    (this@BookmarkDevotionalFragment.activity as HomeActivity).addBookmarkId(id)
                    // Found by its id; a refresh or another delete may have moved or dropped it.
                    val row = this@BookmarkDevotionalFragment.bookmarks.indexOfFirst { it.id == id }
                    if (row != -1) {
                        this@BookmarkDevotionalFragment.bookmarks.removeAt(row)
                        // notifyItemRemoved is followed by notifyDataSetChanged, so every row is
                        // rebound anyway.
                        this@BookmarkDevotionalFragment.adapter?.notifyItemRemoved(row)
                        this@BookmarkDevotionalFragment.adapter?.notifyDataSetChanged()
                    }

                    AppHelper.utils.showMessageOrList(this@BookmarkDevotionalFragment.bookmarks.size, this@BookmarkDevotionalFragment.view?.findViewById(ViewIds.tvMessage), this@BookmarkDevotionalFragment.view?.findViewById(ViewIds.rvBookmarkDailyDevotional), this@BookmarkDevotionalFragment.getString(R.string.empty_bookmark))
                    // A success reply must also carry a string "message", which becomes the
                    // snackbar text.
                    AppHelper.utils.showSuccessSnackbar(this@BookmarkDevotionalFragment.requireContext(), this@BookmarkDevotionalFragment.requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView), response.asJsonObject.get("message").asString)
                } else if (response != null && statusCode == 0) {
                    AppHelper.utils.showErrorSnackbar(this@BookmarkDevotionalFragment.requireContext(), this@BookmarkDevotionalFragment.requireView().findViewById<ConstraintLayout>(ViewIds.layoutRootView), response.asJsonObject.get("message").asString)
                }
            }
        }).enqueue()
    }

    /**
     * setCancelable(false) means only the two buttons can close the dialog; touching outside or
     * pressing back does not. The positive button starts the delete.
     */
    fun showDeleteDialog(context: Context, position: Int, id: String, uniqueId: String) {
        AlertDialog.Builder(context).setTitle(context.getString(R.string.confirm_delete)).setCancelable(false).setPositiveButton(context.getString(R.string.confirm)) { dialog, _ ->
            this@BookmarkDevotionalFragment.deleteBookmark(position, id, uniqueId)
            dialog.cancel()
        }.setNegativeButton(context.getString(R.string.cancel), CancelClickListener).create().show()
    }

    /**
     * Starts over from the first page with refresh set. A started call is cancelled first and the
     * footer progress bar is removed. Old items stay on screen until the reply arrives, where
     * cursor "0" clears them.
     */
    private fun refreshBookmarks() {
        if (this.request != null && this.request!!.isExecuted()) {
            this.request!!.cancel()
            if (this.requireView().findViewById<LinearLayout>(ViewIds.progressLayout) != null && this.requireView().findViewById<ProgressBar>(ViewIds.progressBar) != null) {
                this.requireView().findViewById<LinearLayout>(ViewIds.progressLayout).removeView(this.requireView().findViewById<ProgressBar>(ViewIds.progressBar))
            }
        }

        AppHelper.utils.showMessageOrList(this.bookmarks.size, this.requireView().findViewById(ViewIds.tvMessage), this.requireView().findViewById(ViewIds.rvBookmarkDailyDevotional), this.getString(R.string.please_wait_))
        // Resetting the cursor makes the reply take the clearing branch in loadBookmarks.
        this.lastId = "0"
        if (this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
            // The spinner is turned on here as well, so a refresh started in code shows it the
            // same way as a pull.
            this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(true)
        }

        if (this.connectivity!!.isConnected()) {
            this.loadBookmarks(this.lastId, true, false)
            // Called again right after the request starts, with the count unchanged.
            AppHelper.utils.showMessageOrList(this.bookmarks.size, this.requireView().findViewById(ViewIds.tvMessage), this.requireView().findViewById(ViewIds.rvBookmarkDailyDevotional), this.getString(R.string.please_wait_))
        } else {
            if (this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh) != null) {
                // Without a connection no request runs, so handleResult will not stop the spinner
                // and it is stopped here.
                this.requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setRefreshing(false)
            }
            AppHelper.utils.showErrorSnackbar(this.requireContext(), this.requireView().findViewById(ViewIds.rvBookmarkDailyDevotional), this.getString(R.string.err_no_connection))
        }
    }

    /**
     * Paging entry point. Once hasMoreItems is false, it only removes the footer progress bar and
     * sends no request.
     */
    fun loadMore() {
        if (this.hasMoreItems) {
            this.loadNextPage()
        } else if (this.requireView().findViewById<LinearLayout>(ViewIds.progressLayout) != null && this.requireView().findViewById<ProgressBar>(ViewIds.progressBar) != null) {
            this.requireView().findViewById<LinearLayout>(ViewIds.progressLayout).removeView(this.requireView().findViewById<ProgressBar>(ViewIds.progressBar))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts. A cancelled or back-pressed detail screen leaves the list
        // unchanged.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            (this@BookmarkDevotionalFragment.activity as HomeActivity).addBookmarkId(selectedBookmarkId)
            // When the result carries a non-empty position, the row at that index is removed. It
            // must still match the list as it was when the row was opened. A non-numeric value
            // makes toInt throw.
            if (data.hasExtra("position") && data.getStringExtra("position") != "") {
                data.getStringExtra("position")?.let { this.bookmarks.removeAt(it.toInt()) }
                this.adapter?.notifyDataSetChanged()
                AppHelper.utils.showMessageOrList(
                    this.bookmarks.size,
                    this.view?.findViewById(ViewIds.tvMessage),
                    this.view?.findViewById(ViewIds.rvBookmarkDailyDevotional),
                    this.getString(R.string.empty_bookmark)
                )
            }
        }
    }

    /**
     * Cancels the last list or delete call as the view goes away. Callbacks that still run return
     * early on a null view.
     */
    override fun onDestroyView() {
        this.request?.cancel()
        super.onDestroyView()
    }
}
