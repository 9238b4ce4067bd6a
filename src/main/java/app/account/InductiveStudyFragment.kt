/*
 * Shows a paged list of inductive study guides loaded from the network and stored in the shared
 * ChasingSacred.masterModel list, not in the fragment. onViewCreated calls setupViews, which
 * builds the helpers and the adapter and requests the first page, and then setupListeners, which
 * wires pull-to-refresh and the banner. Each successful reply appends the parsed items to the
 * shared list, moves the lastId cursor forward and sets continueLoading, which checkLoadMore reads
 * to decide whether to fetch the next page. Tapping an item opens the detail screen with request
 * code 200, and onActivityResult swaps the returned item back into the list by id.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.InductiveStudyGuideListAdapter
import com.evmedor.sacred.model.InductiveStudyGuide
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.InductiveStudyGuideDetailActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import app.facebook.auth.AppHelper
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.CommentCallback
import app.network.request.InductiveStudyGuideListRequest

import kotlinx.android.synthetic.main.fragment_inductive_study.*

import retrofit2.Call

/**
 * The fragment is its own item click listener; it is passed to the adapter twice, once as the
 * click listener and once as a second constructor argument.
 */
class InductiveStudyFragment : Fragment(), InductiveStudyGuideListAdapter.OnDataClickListener {

    var sessionStore: AppPreferences? = null
    var networkMonitor: NetworkChecker? = null
    /**
     * Holds the most recent request so that refreshContent and onDestroy can cancel it.
     */
    var contentLoader: Call<JsonElement>? = null
    lateinit var firebaseAnalyticsHelper: AnalyticsTracker
    var adapter: InductiveStudyGuideListAdapter? = null
    /**
     * Page size sent by the server; it keeps its old value when a reply has no "limit" field.
     */
    private var limit = 0
    /**
     * True while the last page was full, meaning more pages may exist.
     */
    private var continueLoading = true
    /**
     * Paging cursor, set to the id of the last parsed item; "0" asks for the first page and makes
     * the reply clear the shared list.
     */
    private var lastId = "0"

    /**
     * contentId is the cursor to load after; showProgress marks a pull-to-refresh load, which
     * shows failure toasts and stops the swipe spinner; isNextBatch marks a load-more request.
     */
    private fun loadContent(contentId: String, showProgress: Boolean, isNextBatch: Boolean) {

        // The call is stored before fetch runs, so a later refresh or onDestroy can cancel it.
        contentLoader = InductiveStudyGuideListRequest(
            context!!,
            sessionStore?.userId!!,
            contentId,
            object : CommentCallback {
                override fun onSuccess(status: Int, data: JsonElement?) {
                    // A reply that comes after the fragment lost its view is dropped; the next
                    // onViewCreated loads again.
                    if (view == null) return
                    // A null body returns before updateLoadState, so neither the spinner nor the
                    // footer progress is changed.
                    if (data == null) return

                    when (status) {
                        // Status 0: Server returned an error
                        0 -> {
                            // An error reply must carry a "message" string; it is shown only if
                            // showProgress is true.
                            val alertMessage = data.asJsonObject["message"].asString
                            updateLoadState(false, showProgress, isNextBatch, alertMessage)
                        }

                        // Status 1: Response received successfully
                        1 -> {
                            // A first-page reply replaces the shared list instead of appending to
                            // it, so a refresh does not duplicate items.
                            if (contentId == "0") {
                                // Clear existing items if resetting from start
                                ChasingSacred.masterModel.inductiveStudyGuideArrayList.clear()
                                adapter?.notifyDataSetChanged()
                            }

                            // Initialize parsed data holder
                            val parsedItems = ArrayList<InductiveStudyGuide>()

                            // Without "content" the list stays as it was and continueLoading keeps
                            // its previous value.
                            if (data.asJsonObject.has("content")) {
                                val contentObject =
                                    data.asJsonObject["content"].asJsonObject

                                if (contentObject != null) {
                                    // PDF path
                                    if (contentObject.has("pdfPath")) {
                                        ChasingSacred.masterModel.pdfPath = contentObject.get("pdfPath").asString
                                    }

                                    // Limit for load-more logic
                                    if (contentObject.has("limit")) {
                                        limit = contentObject.get("limit").asInt
                                    }

                                    // Parsing array
                                    if (contentObject.has("inductiveStudyGuideList")) {
                                        val list = contentObject["inductiveStudyGuideList"].asJsonArray

                                        if (list.size() > 0) {
                                            for (i in 0 until list.size()) {

                                                // Every field falls back to "" when it is missing or
                                                // JSON null; for example {"id":"7","title":null}
                                                // gives id "7" and title "".
                                                val id = if (list.get(i).asJsonObject.has("id") &&
                                                    !list.get(i).asJsonObject.get("id").isJsonNull)
                                                    list.get(i).asJsonObject.get("id").asString
                                                else ""

                                                val fileName = if (list.get(i).asJsonObject.has("file") &&
                                                    !list.get(i).asJsonObject.get("file").isJsonNull)
                                                    list.get(i).asJsonObject.get("file").asString
                                                else ""

                                                val title = if (list.get(i).asJsonObject.has("title") &&
                                                    !list.get(i).asJsonObject.get("title").isJsonNull)
                                                    list.get(i).asJsonObject.get("title").asString
                                                else ""

                                                val description =
                                                    if (list.get(i).asJsonObject.has("description") &&
                                                        !list.get(i).asJsonObject.get("description").isJsonNull
                                                    )
                                                        list.get(i).asJsonObject.get("description").asString
                                                    else ""

                                                val bookmark = if (list.get(i).asJsonObject.has("bookmark") &&
                                                    !list.get(i).asJsonObject.get("bookmark").isJsonNull
                                                )
                                                    list.get(i).asJsonObject.get("bookmark").asString
                                                else ""

                                                val createdAt = if (list.get(i).asJsonObject.has("created_at") &&
                                                    !list.get(i).asJsonObject.get("created_at").isJsonNull
                                                )
                                                    list.get(i).asJsonObject.get("created_at").asString
                                                else ""

                                                val bookmarkId = if (list.get(i).asJsonObject.has("bookmarkId") &&
                                                    !list.get(i).asJsonObject.get("bookmarkId").isJsonNull
                                                )
                                                    list.get(i).asJsonObject.get("bookmarkId").asString
                                                else ""

                                                parsedItems.add(
                                                    InductiveStudyGuide(
                                                        id,
                                                        fileName,
                                                        title,
                                                        description,
                                                        bookmark,
                                                        createdAt,
                                                        bookmarkId
                                                    )
                                                )

                                                // After the loop this holds the id of the last item
                                                // in reply order, which becomes the cursor for the
                                                // next page; an item with no id leaves the cursor as
                                                // "".
                                                lastId = id
                                            }
                                        }
                                    }

                                    // Load-more control logic
                                    continueLoading = limit <= parsedItems.size

                                    // Save details in the static variable
                                    ChasingSacred.masterModel.inductiveStudyGuideArrayList.apply {
                                        addAll(parsedItems)
                                        // The adapter reads masterModel directly, so a notify is
                                        // enough to show the appended items.
                                        adapter?.notifyDataSetChanged() // Update UI
                                    }

                                    // update UI
                                    AppHelper.utils.showMessageOrList(
                                        ChasingSacred.masterModel.inductiveStudyGuideArrayList.size,
                                        txtEmptyState,
                                        rvInductiveStudyGuide,
                                        getString(R.string.empty_inductive)
                                    )
                                }
                            }

                            // Stop loadmore progress bar
                            if (!continueLoading) {
                                // When no more pages are expected, the footer progress view is
                                // taken out of its container.
                                progressContainer?.takeIf { loadMoreProgress != null }?.removeView(loadMoreProgress)
                            }

                            val alertMessage = getString(R.string.no_wallpapers)
                            // On success, updateLoadState shows no toast and only resets the
                            // progress indicators.
                            updateLoadState(true, showProgress, isNextBatch, alertMessage)
                        }
                    }
                }

                override fun onFailed(status: Int, data: JsonElement?) {
                    if (view == null) return
                    val alertMessage = getString(R.string.err_message)
                    updateLoadState(false, showProgress, isNextBatch, alertMessage)
                }
            }
        ).fetch()
    }

    /**
     * Shows the toast only for a failed refresh. With an empty list, it also removes the footer
     * progress for load-more or refresh loads; in both cases, the swipe spinner stops only when
     * showProgress is true.
     */
    private fun updateLoadState(isSuccess: Boolean, showProgress: Boolean, isNextBatch: Boolean, alertMessage: String) {
        if (!isSuccess && showProgress) {
            Toast.makeText(context!!, alertMessage, Toast.LENGTH_SHORT).show()
        }

        // Check whether the study guide list is empty
        if (ChasingSacred.masterModel.inductiveStudyGuideArrayList.size == 0) {
            if (isNextBatch || showProgress) {
                progressContainer?.takeIf { loadMoreProgress != null }?.removeView(loadMoreProgress)
                if (showProgress) swipeRefresh?.isRefreshing = false
            }
        } else {
            if (showProgress) swipeRefresh?.isRefreshing = false
        }
    }

    /**
     * Requests the next page from lastId, or, once a short page has arrived, removes the footer
     * progress instead.
     */
    fun checkLoadMore() {
        if (continueLoading) {
            loadMoreItems()
        } else {
            progressContainer?.takeIf { loadMoreProgress != null }?.removeView(loadMoreProgress)
        }
    }

    private fun loadMoreItems() {
        // Call network api to get the next page of study guides
        if (networkMonitor!!.isConnected()) {
            // Load-more passes showProgress false, so its failures do not toast or touch the swipe
            // spinner.
            loadContent(lastId, false, true)
        } else {
            AppHelper.utils.showErrorSnackbar(
                context!!,
                rvInductiveStudyGuide,
                getString(R.string.err_no_connection)
            )
        }
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener { refreshContent() }

        imgBanner.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/bible-study-journal/")))
            firebaseAnalyticsHelper.logEvent("Banner_E_Course")
        }
    }

    private fun refreshContent() {
        // An executed request is cancelled so its late reply cannot append to the list after it is
        // reset.
        if (contentLoader != null) {
            if (contentLoader!!.isExecuted) {
                contentLoader!!.cancel()
                progressContainer?.takeIf { loadMoreProgress != null }?.removeView(loadMoreProgress)
            }
        }

        AppHelper.utils.showMessageOrList(
            ChasingSacred.masterModel.inductiveStudyGuideArrayList.size,
            txtEmptyState,
            rvInductiveStudyGuide,
            getString(R.string.please_wait_)
        )

        // Resetting the cursor makes the next reply clear the shared list before adding the first
        // page.
        lastId = "0"

        swipeRefresh?.isRefreshing = true

        // Call network api to get the study guide list
        if (networkMonitor!!.isConnected()) {
            // This runs the same loadContent path as the first load, but with showProgress true,
            // so errors are toasted.
            loadContent(lastId, true, false)
            swipeRefresh?.isRefreshing = false
            AppHelper.utils.showMessageOrList(
                ChasingSacred.masterModel.inductiveStudyGuideArrayList.size,
                txtEmptyState,
                rvInductiveStudyGuide,
                getString(R.string.please_wait_)
            )
        } else {
            swipeRefresh?.isRefreshing = false
            AppHelper.utils.showErrorSnackbar(
                context!!,
                rvInductiveStudyGuide,
                getString(R.string.err_no_connection)
            )
        }
    }

    private fun setupViews() {
        // Initialize helpers
        networkMonitor = NetworkChecker(context)
        // These helpers must exist before loadContent runs, because the request reads
        // sessionStore.userId with a non-null assertion.
        sessionStore = AppPreferences(context!!)
        firebaseAnalyticsHelper = AnalyticsTracker(FirebaseAnalytics.getInstance(context!!), sessionStore!!)

        // Set colors scheme resources for swipe refresh layout
        swipeRefresh.setColorSchemeResources(R.color.primary)

        // Show empty state and please wait
        AppHelper.utils.showMessageOrList(
            ChasingSacred.masterModel.inductiveStudyGuideArrayList.size,
            txtEmptyState,
            rvInductiveStudyGuide,
            getString(R.string.please_wait_)
        )

        // Setup inductive study guide list recyclerview
        if (rvInductiveStudyGuide != null) {
            rvInductiveStudyGuide.layoutManager = LinearLayoutManager(context)
            // The adapter gets the shared masterModel, so it sees the same list that this fragment
            // clears and fills.
            adapter = InductiveStudyGuideListAdapter(context!!, this, this, ChasingSacred.masterModel)
            rvInductiveStudyGuide.adapter = adapter
        }

        if (networkMonitor!!.isConnected()) {
            // lastId is "0" only on a new instance; if the view is recreated after paging, the
            // load starts from the stored cursor.
            loadContent(lastId, false, false)
        } else {
            // Offline at startup, only a snackbar appears, attached to the root layout; the user
            // can pull to refresh later.
            AppHelper.utils.showErrorSnackbar(
                context!!,
                layoutRootView,
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Needs the host to be HomeActivity. If that activity's bookmark ids contain this item's
     * bookmarkId, the item is marked as not bookmarked, with bookmarkId "0", before the detail
     * screen opens.
     */
    private fun clearBookmark(index: Int) {
        if ((activity as HomeActivity).getBookmarkIds().contains(ChasingSacred.masterModel.inductiveStudyGuideArrayList[index].bookmarkId)) {
            ChasingSacred.masterModel.inductiveStudyGuideArrayList[index].bookmark = "false"
            ChasingSacred.masterModel.inductiveStudyGuideArrayList[index].bookmarkId = "0"
        }
    }

    /**
     * Request code 200 matches onItemClick; a result with RESULT_OK must carry a parcelable "data"
     * item.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        if (requestCode == 200) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Get activity result data from intent
                val resultData: InductiveStudyGuide = data.getParcelableExtra("data")!!

                // Every item whose id matches is replaced by the returned copy, and the adapter
                // list is refreshed for each match.
                for (i in 0 until ChasingSacred.masterModel.inductiveStudyGuideArrayList.size) {
                    if (resultData.id == ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].id) {
                        ChasingSacred.masterModel.inductiveStudyGuideArrayList[i] = resultData
                        adapter?.updateList(ChasingSacred.masterModel.inductiveStudyGuideArrayList)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is not attached here; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_inductive_study, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupListeners()
    }

    override fun onDestroy() {
        // Cancelling on destroy covers the fragment instance; the view check in the callbacks
        // covers replies that arrive after only the view is gone.
        contentLoader?.cancel()
        super.onDestroy()
    }

    /**
     * position indexes the shared list directly, so it must match the adapter's current item
     * order.
     */
    override fun onItemClick(position: Int, itemId: String) {
        clearBookmark(position)
        // The detail screen gets the item and the pdfPath saved from the last reply, and returns
        // its result through request code 200.
        startActivityForResult(
            Intent(context, InductiveStudyGuideDetailActivity::class.java)
                .putExtra("model", ChasingSacred.masterModel.inductiveStudyGuideArrayList[position])
                .putExtra("url", ChasingSacred.masterModel.pdfPath),
            200
        )
    }
}
