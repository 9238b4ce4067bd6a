/*
 * Shows the daily devotional list in a two-column staggered grid. It loads the list page by page
 * into the shared list ChasingSacred.masterModel.dailyDevotionalArrayList, and the adapter reads
 * that same list. onViewCreated starts the first fetch with lastId "0", pull-to-refresh goes
 * through reload, and checkLoadMore asks for the next page while hasMore is true. Each list reply
 * is parsed in fetchDailyDevotionals, added to the shared list and finished by handleResult, which
 * stops the refresh spinner or removes the footer progress bar. Tapping an item opens the detail
 * screen with request code 200, and its result replaces the matching item and sends a mark-as-read
 * request.
 */
package app.account

import android.app.Activity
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
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.parseIntOrZero
import app.facebook.auth.emptyIfNull
import app.facebook.auth.intOrZero
import app.network.request.CommentCallback
import app.network.request.DevotionalList
import app.network.request.DevotionalReadRequest
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.DailyDevotionalListAdapter
import com.evmedor.sacred.model.DailyDevotional
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.google.gson.JsonElement
import retrofit2.Call

/**
 * Passed to the adapter as its OnDataClickListener, so taps on grid items arrive in onItemClick
 * with the item's position in the shared list.
 */
class DailyDevotionalFragment : Fragment(), DailyDevotionalListAdapter.OnDataClickListener {

    /**
     * Created in setupViews. loadMore and reload use it with !!, so they need setupViews to have
     * run first.
     */
    private var networkChecker: NetworkChecker? = null
    /**
     * Supplies userId for every list request. fetchDailyDevotionals throws if this or its userId
     * is null.
     */
    private var userSession: AppPreferences? = null
    private var adapter: DailyDevotionalListAdapter? = null

    /**
     * Holds whichever request started last, either a list fetch or a mark-read request. reload and
     * onDestroy can cancel only this one, so an earlier request is no longer reachable once it is
     * replaced.
     */
    private var call: Call<JsonElement>? = null
    /**
     * Page size reported by the server. While it stays 0, pageItems.size >= limit is always true,
     * so paging never stops on its own.
     */
    private var limit: Int = 0
    /**
     * Sent as the paging position. "0" asks for the first page and makes the success handler clear
     * the shared list. After each page it becomes the count of items loaded so far, for example
     * "10" after a first page of 10 items.
     */
    private var lastId = "0"

    /**
     * Read by checkLoadMore. It is recomputed after every parsed page by comparing the page size
     * with limit.
     */
    private var hasMore = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_daily_devotional, container, false)

    /**
     * setupViews and setupRefresh both call requireView, which only works once the view exists, as
     * it does here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupRefresh()
    }

    private fun setupRefresh() {
        requireView()
            .findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener { reload() }
    }

    /**
     * Builds the helpers and the grid, then starts the first page load if a connection is
     * available.
     */
    private fun setupViews() {
        networkChecker = NetworkChecker(context)
        userSession = AppPreferences(requireContext())

        requireView()
            .findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setColorSchemeResources(R.color.primary)

        // Uses the size of the shared list, which lives in ChasingSacred and can already hold
        // items from earlier use, together with the waiting text.
        val count: Int = ChasingSacred.masterModel.dailyDevotionalArrayList.size
        AppHelper.showMessageOrList(
            count,
            requireView().findViewById<TextView>(R.id.emptyText),
            requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional),
            getString(R.string.please_wait_)
        )

        if (requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional) != null) {
            requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional).layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            // The adapter gets the whole masterModel, so it reads the list this fragment fills.
            // Changes made here become visible only through notifyDataSetChanged or updateList.
            adapter = DailyDevotionalListAdapter(
                requireContext(),
                this,
                this,
                ChasingSacred.masterModel
            )
            requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional).adapter = adapter
        }

        // Without a connection only a snackbar is shown. Nothing retries until the user pulls to
        // refresh.
        if (networkChecker!!.isConnected()) {
            fetchDailyDevotionals(lastId, isRefresh = false, isLoadMore = false)
        } else {
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<ConstraintLayout>(R.id.layoutRootView),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Sends one page request from the position lastId. isRefresh and isLoadMore only tell
     * handleResult which progress UI to settle. The reply is merged into the shared list and
     * advances the lastId and hasMore fields.
     */
    private fun fetchDailyDevotionals(lastId: String, isRefresh: Boolean, isLoadMore: Boolean) {
        call = DevotionalList(
                requireContext(), userSession?.userId!!,
                lastId,
                object : CommentCallback {
                    override fun onSuccess(code: Int, content: JsonElement?) {
                        // The reply can arrive after the fragment is detached. requireView and
                        // getString would then throw, so the reply is dropped.
                        if (!isAdded) return

                        // A null body is dropped without calling handleResult, so a running
                        // refresh spinner is not stopped on this path.
                        content?.let { node ->
                            when (code) {
                                1 -> {
                                    // This lastId is the parameter, the value this request was
                                    // sent with, not the field, which a later call may have
                                    // changed.
                                    if (lastId == "0") {
                                        ChasingSacred.masterModel.dailyDevotionalArrayList.clear()
                                        adapter?.notifyDataSetChanged()
                                    }

                                    val pageItems: MutableList<DailyDevotional> = ArrayList()
                                    // If "content" is missing or null, the list, lastId and
                                    // hasMore stay unchanged, but the flow still reaches the
                                    // progress check and handleResult.
                                    if (node.asJsonObject.has("content") && !node.asJsonObject["content"].isJsonNull) {
                                        node.asJsonObject["content"].asJsonObject?.let { contentData ->
                                            if (contentData.has("bigPath") && !contentData["bigPath"].isJsonNull) ChasingSacred.masterModel.bigPath = contentData["bigPath"].asString
                                            if (contentData.has("thumbPath") && !contentData["thumbPath"].isJsonNull) ChasingSacred.masterModel.thumbPath = contentData["thumbPath"].asString
                                            // limit is taken from each page before hasMore is
                                            // computed, so the comparison below uses the limit
                                            // from this reply.
                                            if (contentData.has("limit") && !contentData["limit"].isJsonNull) this@DailyDevotionalFragment.limit = contentData["limit"].asInt
                                            if (contentData.has("unreadCounter") && !contentData["unreadCounter"].isJsonNull) {
                                                // The unread count is stored in
                                                // ChasingSacred.unreadNotificationCount, and HomeActivity is
                                                // asked to redraw its badge. activity is non-null
                                                // here because isAdded was checked above.
                                                ChasingSacred.unreadNotificationCount = contentData["unreadCounter"].asInt.intOrZero()
                                                if (activity!! is HomeActivity) (activity!! as HomeActivity).updateNotificationCounter()
                                            }
                                            // If the value is not a JSON array, Gson's asJsonArray
                                            // throws. An empty array adds nothing, so hasMore
                                            // becomes 0 >= limit, which is false for any positive
                                            // limit.
                                            if (contentData.has("dailyDevotionalList")) {
                                                val array = contentData["dailyDevotionalList"].asJsonArray
                                                if (array.size() > 0) {
                                                    for (i in 0 until array.size()) {
                                                        // Each field that is missing or null becomes an
                                                        // empty string, except width and height, which
                                                        // become "0".
                                                        pageItems.add(
                                                            DailyDevotional(
                                                                if (array[i].asJsonObject.has("id") && !array[i].asJsonObject["id"].isJsonNull) array[i].asJsonObject["id"].asString else "",
                                                                if (array[i].asJsonObject.has("title") && !array[i].asJsonObject["title"].isJsonNull) array[i].asJsonObject["title"].asString else "",
                                                                if (array[i].asJsonObject.has("image") && !array[i].asJsonObject["image"].isJsonNull) array[i].asJsonObject["image"].asString else "",
                                                                if (array[i].asJsonObject.has("width") && !array[i].asJsonObject["width"].isJsonNull) array[i].asJsonObject["width"].asString else "0",
                                                                if (array[i].asJsonObject.has("height") && !array[i].asJsonObject["height"].isJsonNull) array[i].asJsonObject["height"].asString else "0",
                                                                if (array[i].asJsonObject.has("dailyDate") && !array[i].asJsonObject["dailyDate"].isJsonNull) array[i].asJsonObject["dailyDate"].asString else "",
                                                                if (array[i].asJsonObject.has("quote") && !array[i].asJsonObject["quote"].isJsonNull) array[i].asJsonObject["quote"].asString else "",
                                                                if (array[i].asJsonObject.has("readingForToday") && !array[i].asJsonObject["readingForToday"].isJsonNull) array[i].asJsonObject["readingForToday"].asString else "",
                                                                if (array[i].asJsonObject.has("prayer") && !array[i].asJsonObject["prayer"].isJsonNull) array[i].asJsonObject["prayer"].asString else "",
                                                                if (array[i].asJsonObject.has("bookmark") && !array[i].asJsonObject["bookmark"].isJsonNull) array[i].asJsonObject["bookmark"].asString else "",
                                                                if (array[i].asJsonObject.has("bookmarkId") && !array[i].asJsonObject["bookmarkId"].isJsonNull) array[i].asJsonObject["bookmarkId"].asString else "",
                                                                if (array[i].asJsonObject.has("totalComments") && !array[i].asJsonObject["totalComments"].isJsonNull) array[i].asJsonObject["totalComments"].asString else "",
                                                                if (array[i].asJsonObject.has("isRead") && !array[i].asJsonObject["isRead"].isJsonNull) array[i].asJsonObject["isRead"].asString else ""
                                                            )
                                                        )
                                                    }
                                                }
                                            }

                                            // a full page means more items may follow
                                            this@DailyDevotionalFragment.hasMore = (pageItems.size >= limit)
                                            // Worked example with limit 10: a first page of 10
                                            // items gives hasMore true. A next page of 4 items
                                            // gives hasMore false, and the progress bar is removed
                                            // below.
                                            ChasingSacred.masterModel.dailyDevotionalArrayList.addAll(pageItems)

                                            adapter?.notifyDataSetChanged()
                                            // The next request's position is the total loaded so
                                            // far. In the example above it is "10" after the first
                                            // page and "14" after the second.
                                            this@DailyDevotionalFragment.lastId = ChasingSacred.masterModel.dailyDevotionalArrayList.size.toString()

                                            val count: Int = ChasingSacred.masterModel.dailyDevotionalArrayList.size
                                            // Uses the empty-list text now, not the waiting text,
                                            // because the load has finished.
                                            AppHelper.showMessageOrList(
                                                count,
                                                requireView().findViewById<TextView>(R.id.emptyText),
                                                requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional),
                                                getString(R.string.empty_daily_devotional)
                                            )
                                        }
                                    }

                                    // Once the bar has been removed, findViewById no longer finds
                                    // progressBar, so the guard makes later removals do nothing.
                                    if (!this@DailyDevotionalFragment.hasMore) {
                                        if (view?.findViewById<LinearLayout>(R.id.progressContainer) != null && view?.findViewById<ProgressBar>(R.id.progressBar) != null)
                                            requireView().findViewById<LinearLayout>(R.id.progressContainer).removeView(requireView().findViewById<ProgressBar>(R.id.progressBar))
                                    }

                                    // On success the message is not shown, because handleResult
                                    // only shows a toast for a failure during a refresh.
                                    handleResult(true, isRefresh, isLoadMore, getString(R.string.no_wallpapers))
                                }
                                // Code 0 shows the server's "message" through handleResult. Any
                                // code other than 0 and 1 is ignored completely.
                                0 -> handleResult(false, isRefresh, isLoadMore, content.asJsonObject["message"].asString)
                            }
                        }
                    }

                    // A transport or server failure is handled the same way as code 0, but with
                    // the generic error text.
                    override fun onFailed(code: Int, content: JsonElement?) {
                        if (!isAdded) return
                        handleResult(false, isRefresh, isLoadMore, getString(R.string.err_message))
                    }
                }).send()
    }

    /**
     * Settles the progress UI after a reply. A toast appears only for a failed refresh. On the
     * first load, where both flags are false, nothing here changes the UI.
     */
    private fun handleResult(isSuccess: Boolean, isRefresh: Boolean, isLoadMore: Boolean, message: String?) {
        if (!isSuccess && isRefresh) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        // With an empty list a load-more or refresh reply also removes the footer bar. With a
        // non-empty list only the refresh spinner is stopped.
        if (ChasingSacred.masterModel.dailyDevotionalArrayList.size == 0) {
            if (isLoadMore || isRefresh) {
                if (view?.findViewById<LinearLayout>(R.id.progressContainer) != null && view?.findViewById<ProgressBar>(R.id.progressBar) != null)
                    requireView().findViewById<LinearLayout>(R.id.progressContainer).removeView(requireView().findViewById<ProgressBar>(R.id.progressBar))
                if (isRefresh && view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        } else {
            if (isRefresh && view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    /**
     * Requests the page after the current lastId field, so it depends on the previous success
     * having advanced that field.
     */
    private fun loadMore() {
        if (networkChecker!!.isConnected()) {
            fetchDailyDevotionals(lastId, false, true)
        } else {
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Fetches the next page while hasMore is true. Otherwise it removes the footer progress bar
     * instead of asking the server again.
     */
    fun checkLoadMore() {
        if (hasMore) loadMore() else {
            if (view?.findViewById<LinearLayout>(R.id.progressContainer) != null && view?.findViewById<ProgressBar>(R.id.progressBar) != null)
                requireView().findViewById<LinearLayout>(R.id.progressContainer).removeView(requireView().findViewById<ProgressBar>(R.id.progressBar))
        }
    }

    /**
     * Restarts paging from the beginning. The success handler clears the shared list because the
     * request is sent with "0".
     */
    private fun reload() {
        // Only a request that has already been executed is cancelled, and its footer progress bar
        // is removed with it.
        if (call != null && call!!.isExecuted) {
            call!!.cancel()
            if (view?.findViewById<LinearLayout>(R.id.progressContainer) != null && view?.findViewById<ProgressBar>(R.id.progressBar) != null)
                requireView().findViewById<LinearLayout>(R.id.progressContainer).removeView(requireView().findViewById<ProgressBar>(R.id.progressBar))
        }
        AppHelper.showMessageOrList(
            ChasingSacred.masterModel.dailyDevotionalArrayList.size,
            requireView().findViewById<TextView>(R.id.emptyText),
            requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional),
            getString(R.string.please_wait_)
        )
        // Must be reset before the fetch below, which reads this field.
        lastId = "0"
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }
        if (networkChecker!!.isConnected()) {
            fetchDailyDevotionals(lastId, true, false)
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            AppHelper.showMessageOrList(
                ChasingSacred.masterModel.dailyDevotionalArrayList.size,
                requireView().findViewById<TextView>(R.id.emptyText),
                requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional),
                getString(R.string.please_wait_)
            )
        } else {
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            AppHelper.showErrorSnackbar(
                requireContext(),
                requireView().findViewById<RecyclerView>(R.id.rvDailyDevotional),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Asks the server to mark the item at position as read. On success it sets isPostRead to "1"
     * on the matching item and pushes the list to the adapter.
     */
    private fun markAsRead(context: Context, position: Int) {
        // The item is found again by this id when the reply arrives, as the list may have changed.
        val id: String = ChasingSacred.masterModel.dailyDevotionalArrayList[position].id!!
        call = DevotionalReadRequest(
                context, id,
                object : CommentCallback {
                    override fun onSuccess(code: Int, content: JsonElement?) {
                        if (!isAdded) return
                        if (content != null) {
                            when (code) {
                                1 -> {
                                    if (content.asJsonObject.has("content") && !content.asJsonObject.get("content").isJsonNull) {
                                        val node = content.asJsonObject.get("content").asJsonObject
                                        if (node.has("status") && !node.get("status").isJsonNull) {
                                            node["status"].asInt.intOrZero()
                                        }
                                        if (content.asJsonObject.has("message") && !content.asJsonObject["message"].isJsonNull) {
                                            content.asJsonObject["message"].asString.emptyIfNull()
                                        }
                                        // If the item is no longer in the list, for example after
                                        // a reload, nothing is marked, but the adapter still
                                        // receives the list.
                                        ChasingSacred.masterModel.dailyDevotionalArrayList.find { it.id == id }?.isPostRead = "1"
                                        adapter?.updateList(ChasingSacred.masterModel.dailyDevotionalArrayList)
                                    }
                                }
                                // Code 0 shows a generic error toast. Other codes do nothing.
                                0 -> AppHelper.showToast(
                                    requireActivity(),
                                    getString(R.string.err_message)
                                )
                            }
                        } else {
                            AppHelper.showToast(
                                requireActivity(),
                                getString(R.string.err_message)
                            )
                        }
                    }

                    override fun onFailed(code: Int, content: JsonElement?) {
                        if (!isAdded) return
                        AppHelper.showToast(
                            requireActivity(),
                            getString(R.string.err_message)
                        )
                    }
                }).fetch()
    }

    /**
     * Cancels only the request held in call, which is the one started last.
     */
    override fun onDestroy() {
        if (call != null) call!!.cancel()
        super.onDestroy()
    }

    /**
     * itemId is not used. position indexes the shared list directly.
     */
    override fun onItemClick(position: Int, itemId: String?) {
        // Runs before the intent is built, so the "model" extra carries the updated bookmark
        // fields.
        updateBookmark(position)
        val intent = Intent(context, DailyDevotionalDetailActivity::class.java)
            .putExtra("model", ChasingSacred.masterModel.dailyDevotionalArrayList[position])
            .putExtra("url", ChasingSacred.masterModel.bigPath)
            .putExtra("isPostRead", ChasingSacred.masterModel.dailyDevotionalArrayList[position].isPostRead == "1")
            .putExtra("commentCount", ChasingSacred.masterModel.dailyDevotionalArrayList[position].totalComments.parseIntOrZero())
        // Request code 200 is the one onActivityResult checks.
        startActivityForResult(intent, 200)
    }

    private fun updateBookmark(position: Int) {
        // The cast throws ClassCastException when the host activity is not a HomeActivity.
        val bookmarkList: List<String?> = (requireActivity() as HomeActivity).getBookmarkIds()
        // If the item's bookmarkId is in the activity's list, the item's bookmark is reset to
        // "false" and its bookmarkId to "0". Otherwise the item is left unchanged, and the list is
        // pushed to the adapter either way.
        if (bookmarkList.contains(ChasingSacred.masterModel.dailyDevotionalArrayList[position].bookmarkId)) {
            ChasingSacred.masterModel.dailyDevotionalArrayList[position].bookmark = "false"
            ChasingSacred.masterModel.dailyDevotionalArrayList[position].bookmarkId = "0"
        }
        adapter?.updateList(ChasingSacred.masterModel.dailyDevotionalArrayList)
    }

    /**
     * Merges the item returned by the detail screen back into the shared list and reports it as
     * read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            // A RESULT_OK reply without a "data" extra makes !! throw here.
            val model: DailyDevotional = data.getParcelableExtra("data")!!
            // The loop checks every entry, so if an id appears twice, each copy is replaced and
            // each sends its own mark-read request.
            for (i in 0 until ChasingSacred.masterModel.dailyDevotionalArrayList.size) {
                if (model.id == ChasingSacred.masterModel.dailyDevotionalArrayList[i].id) {
                    ChasingSacred.masterModel.dailyDevotionalArrayList[i] = model
                    ChasingSacred.masterModel.dailyDevotionalArrayList[i].isPostRead = "1"
                    adapter?.updateList(ChasingSacred.masterModel.dailyDevotionalArrayList)
                    // markAsRead replaces call, so a list fetch still in progress can no longer be
                    // cancelled through call.
                    markAsRead(requireContext(), i)
                }
            }
        }
    }
}
