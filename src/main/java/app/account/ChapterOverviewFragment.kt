/*
 * Shows a paged list of chapter overviews that lives in a shared master-model list, fetched page
 * by page with a chapter list request keyed by the id of the last item received. setupViews
 * creates the helpers and an adapter bound to that shared list, then loads from the current cursor
 * if the device is online. Pull-to-refresh resets the cursor to "0" and reloads, while the public
 * onLoadMore fetches the next page as long as the last page was full. Each reply is parsed into
 * ChapterOverview items and appended, and onLoadFinished then settles the progress row and refresh
 * spinner. Item taps open a detail screen for a result whose returned model replaces the matching
 * entry.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.CommentCallback
import app.network.request.ChapterListRequest
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.ChapterOverviewListAdapter
import com.evmedor.sacred.model.ChapterOverview
import com.evmedor.sacred.model.ChapterOverviewImages
import com.evmedor.sacred.screen.ChapterDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.MediaActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonElement
import retrofit2.Call

/**
 * Acts as the adapter's click listener, so item and image taps on list rows come back to
 * onItemClick and onImageClick here.
 */
class ChapterOverviewFragment : Fragment(), ChapterOverviewListAdapter.OnDataClickListener {
    /**
     * Paging cursor holding the id of the last item received; "0" means start over, and the
     * success handler clears the shared list when it sees this value.
     */
    private var lastId: String = "0"
    /**
     * Page size read from the reply's "limit"; a page with fewer items ends paging, and while it
     * is still 0 every page counts as full.
     */
    private var limit = 0
    /**
     * Gates onLoadMore; once false, further load-more calls only remove the progress bar.
     */
    private var hasMore = true

    /**
     * Kept so refreshList can cancel a request already sent and onDestroy can cancel any pending
     * one.
     */
    private var chapterCall: Call<JsonElement>? = null
    private var adapter: ChapterOverviewListAdapter? = null

    private var networkChecker: NetworkChecker? = null
    /**
     * Assigned in setupViews, which runs before setupListeners, so the banner click handler can
     * rely on it being set.
     */
    private lateinit var analyticsHelper: AnalyticsTracker
    private var userPrefs: AppPreferences? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chapter_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setupViews creates the analytics helper and preferences that the
        // listeners and loads use.
        setupViews()
        setupListeners()
    }

    private fun setupListeners() {
        // Pull-to-refresh drops the paging cursor and reloads from the first page.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener {
            refreshList()
        }

        // The banner opens a web page in an external app through ACTION_VIEW, then records an
        // analytics event for the tap.
        requireView().findViewById<ImageView>(ViewIds.imgBanner).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.journal-site.example/bible-study-journal/")
                )
            )
            analyticsHelper.logEvent("Banner_E_Course")
        }
    }

    private fun setupViews() {
        networkChecker = NetworkChecker(context)
        // Must be set before any load, since loadChapters reads the user id from it with a
        // non-null assertion.
        userPrefs = AppPreferences(requireContext())
        analyticsHelper = AnalyticsTracker(FirebaseAnalytics.getInstance(requireContext()), userPrefs!!)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
            .setColorSchemeResources(R.color.primary)

        // Passes the shared list's current size, which can be nonzero when items remain from an
        // earlier visit, together with the waiting text.
        AppHelper.utils.showMessageOrList(
            mode = ChasingSacred.masterModel.chapterOverviewArrayList.size,
            textView = requireView().findViewById(ViewIds.tvMessage),
            recyclerView = requireView().findViewById(ViewIds.rvChapterOverview),
            message = getString(R.string.please_wait_)
        )

        requireView().findViewById<RecyclerView>(ViewIds.rvChapterOverview).apply {
            layoutManager = LinearLayoutManager(this@ChapterOverviewFragment.context)
            // The adapter holds the shared master list itself, so the fragment updates the screen
            // by changing that list and calling notifyDataSetChanged.
            adapter = ChapterOverviewListAdapter(
                context = requireContext(),
                fragment = this@ChapterOverviewFragment,
                dataClickListener = this@ChapterOverviewFragment,
                chapterOverviewList = ChasingSacred.masterModel.chapterOverviewArrayList
            ).also { this@ChapterOverviewFragment.adapter = it }
        }

        // Fields outlive the view, so a recreated view loads from the stored lastId rather than
        // from "0".
        if (networkChecker!!.isConnected()) {
            loadChapters(lastId, isRefresh = false, isRetry = false)
        } else {
            AppHelper.utils.showErrorSnackbar(
                context = requireContext(),
                rootView = requireView().findViewById(ViewIds.layoutRootView),
                message = getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Starts the request for the page after cursor; the refresh and retry flags travel unchanged
     * to onLoadFinished, and the call is stored in chapterCall.
     */
    private fun loadChapters(cursor: String, isRefresh: Boolean, isRetry: Boolean) {
        chapterCall = ChapterListRequest(
            context = requireContext(),
            userId = userPrefs?.userId!!,
            lastId = cursor,
            callBack = object : CommentCallback {
                // Any failure reports the generic error text; onLoadFinished shows it as a toast
                // only for a refresh.
                override fun onFailed(code: Int, content: JsonElement?) {
                    if (view == null) return
                    onLoadFinished(false, isRefresh, isRetry, getString(R.string.err_message))
                }

                override fun onSuccess(code: Int, content: JsonElement?) {
                    // The reply can come after the view is gone (another screen shown, or the
                    // fragment destroyed); the next onViewCreated loads the page again.
                    if (view == null) return
                    content?.let {
                        // Code 0 is treated as a failure and its text comes from the
                        // "message" field, 1 is a page of results, and any other value ends
                        // without calling onLoadFinished.
                        if (code == 0) {
                            onLoadFinished(
                                false, isRefresh, isRetry, it.asJsonObject.get("message").asString
                            )
                        } else if (code == 1) {

                            // The field, not the cursor argument, is checked here; refreshList
                            // sets it to "0", so a refreshed page replaces the list instead of
                            // being appended.
                            if (lastId == "0") {
                                ChasingSacred.masterModel.chapterOverviewArrayList.clear()
                                adapter?.notifyDataSetChanged()
                            }

                            val listData = ArrayList<ChapterOverview>()

                            // A reply without "content" adds nothing but still reaches the hasMore
                            // check and a successful onLoadFinished below.
                            if (it.asJsonObject.has("content")) {
                                it.asJsonObject.get("content").apply {
                                    this.asJsonObject?.let { contentObject ->
                                        if (contentObject.has("limit")) limit = contentObject.get("limit").asInt

                                        if (contentObject.has("chapterList") && contentObject.get("chapterList").isJsonNull.not()) {
                                            contentObject.get("chapterList").asJsonArray.let { array ->
                                                if (array.size() > 0) {
                                                    for (i in 0 until array.size()) {
                                                        AppLog.log("posti", "$i ${array.get(i).asJsonObject.get("overview_images")}")
                                                        // A JSON-null overview_images becomes an empty list;
                                                        // otherwise Gson builds the list using
                                                        // ImageListTypeToken, since a plain class literal
                                                        // cannot carry the element type.
                                                        val overviewlistData: ArrayList<ChapterOverviewImages> = if (array.get(i).asJsonObject.get("overview_images").isJsonNull) {
                                                                ArrayList<ChapterOverviewImages>()
                                                            } else {
                                                                Gson().fromJson(array.get(i).asJsonObject.get("overview_images").asJsonArray, ImageListTypeToken().type)
                                                            }

                                                        // Each text field falls back to "" when missing or
                                                        // JSON null; for {"id":"12","title":null} this gives
                                                        // id "12" and title "".
                                                        val id= if(array.get(i).asJsonObject.has("id") && array.get(i).asJsonObject.get("id").isJsonNull.not()){
                                                            array.get(i).asJsonObject.get("id").asString
                                                        }
                                                        else{
                                                            ""
                                                        }
                                                        val title=if(array.get(i).asJsonObject.has("title") && array.get(i).asJsonObject.get("title").isJsonNull.not()){
                                                            array.get(i).asJsonObject.get("title").asString
                                                        }
                                                        else{
                                                            ""
                                                        }
                                                        val description= if(array.get(i).asJsonObject.has("description") && array.get(i).asJsonObject.get("description").isJsonNull.not()){
                                                            array.get(i).asJsonObject.get("description").asString
                                                        }
                                                        else{
                                                            ""
                                                        }
                                                        val bookmark=  if(array.get(i).asJsonObject.has("bookmark") && array.get(i).asJsonObject.get("bookmark").isJsonNull.not()){
                                                            array.get(i).asJsonObject.get("bookmark").asString
                                                        }
                                                        else{
                                                            ""
                                                        }
                                                        val createdAt= if(array.get(i).asJsonObject.has("created_at") && array.get(i).asJsonObject.get("created_at").isJsonNull.not()){
                                                            array.get(i).asJsonObject.get("created_at").asString
                                                        }
                                                        else{
                                                            ""
                                                        }
                                                        val bookmarkId= if(array.get(i).asJsonObject.has("bookmarkId") && array.get(i).asJsonObject.get("bookmarkId").isJsonNull.not()){
                                                            array.get(i).asJsonObject.get("bookmarkId").asString
                                                        }
                                                        else{
                                                            ""
                                                        }
                                                        listData.add(ChapterOverview(id, title, description, bookmark, createdAt,bookmarkId,overviewlistData))

                                                        // Advances the cursor item by item, so after the
                                                        // loop it holds the last item's id.
                                                        lastId = id
                                                    }
                                                }
                                            }
                                        }
                                        // Leaves lastId at the last parsed item's id; an empty
                                        // page keeps the previous cursor.
                                        for (s in listData) lastId = s.id.toString()
                                        // With limit 10, a page of 7 items sets hasMore to false
                                        // and a page of 10 keeps it true.
                                        hasMore = listData.size >= limit

                                        // New items go to the end of the shared list, and the
                                        // adapter is then told the whole data set changed.
                                        ChasingSacred.masterModel.chapterOverviewArrayList.addAll(
                                            listData
                                        )
                                        adapter?.notifyDataSetChanged()

                                        // After appending, the empty-chapter text is passed
                                        // instead of the waiting text.
                                        AppHelper.utils.showMessageOrList(
                                            mode = ChasingSacred.masterModel.chapterOverviewArrayList.size,
                                            textView = requireView().findViewById(ViewIds.tvMessage),
                                            recyclerView = requireView().findViewById(ViewIds.rvChapterOverview),
                                            message = getString(R.string.empty_chapter)
                                        )
                                    }
                                }
                            }

                            // With no further pages the progress bar is taken out of
                            // layoutProgress; nothing in this file puts it back.
                            if (hasMore.not()) {
                                view?.findViewById<LinearLayout>(ViewIds.layoutProgress)?.removeView(
                                    view?.findViewById(ViewIds.progressBar)
                                )
                            }
                            // Reports success, so no toast is shown.
                            onLoadFinished(
                                true, isRefresh, isRetry, getString(R.string.no_wallpapers)
                            )
                        }
                    }
                }
            }).send()
    }


    /**
     * A toast appears only for a failed refresh; with an empty list the progress bar is removed on
     * retry or refresh and the spinner stopped on refresh, while with items only the refresh
     * spinner is stopped. A first load with neither flag changes nothing here.
     */
    private fun onLoadFinished(
        success: Boolean, fromRefresh: Boolean, isRetry: Boolean, errMessage: String
    ) {
        if (success.not() && fromRefresh) {
            Toast.makeText(requireContext(), errMessage, Toast.LENGTH_SHORT).show()
        }

        if (ChasingSacred.masterModel.chapterOverviewArrayList.size == 0) {
            if (isRetry || fromRefresh) {
                view?.findViewById<LinearLayout>(ViewIds.layoutProgress)?.removeView(
                    view?.findViewById(ViewIds.progressBar)
                )
                if (fromRefresh) {
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing =
                        false
                }
            }
        } else {
            if (fromRefresh) {
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = false
            }
        }
    }

    /**
     * Continues from the current lastId with isRetry set, so an empty result removes the progress
     * bar.
     */
    private fun retryLoad() {
        if (networkChecker!!.isConnected()) {
            loadChapters(lastId, isRefresh = false, isRetry = true)
        } else {
            // Here the snackbar is anchored to the list view rather than the root layout used in
            // setupViews.
            AppHelper.utils.showErrorSnackbar(
                requireContext(),
                requireView().findViewById(ViewIds.rvChapterOverview),
                getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Loads the next page while hasMore holds; otherwise it only removes the progress bar.
     */
    fun onLoadMore() {
        if (hasMore) {
            retryLoad()
        } else {
            view?.findViewById<LinearLayout>(ViewIds.layoutProgress)?.removeView(
                view?.findViewById(ViewIds.progressBar)
            )

        }
    }

    private fun refreshList() {
        chapterCall?.let {
            // Only a request that was already sent is cancelled, and its progress bar is removed
            // with it.
            if (it.isExecuted) {
                it.cancel()
                view?.findViewById<LinearLayout>(ViewIds.layoutProgress)?.removeView(
                    view?.findViewById(ViewIds.progressBar)
                )
            }
        }

        AppHelper.utils.showMessageOrList(
            mode = ChasingSacred.masterModel.chapterOverviewArrayList.size,
            textView = requireView().findViewById(ViewIds.tvMessage),
            recyclerView = requireView().findViewById(ViewIds.rvChapterOverview),
            message = getString(R.string.please_wait_)
        )
        // Resetting to "0" makes the next successful reply clear the shared list before adding its
        // items.
        lastId = "0"

        val swipeLayout = view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)
        swipeLayout?.isRefreshing = true
        if (networkChecker!!.isConnected()) {
            loadChapters(lastId, isRefresh = true, isRetry = false)
            // loadChapters only starts the request, so the spinner goes off here before the reply
            // arrives, and the next call sees the list as it was before the reply.
            swipeLayout?.isRefreshing = false

            AppHelper.utils.showMessageOrList(
                mode = ChasingSacred.masterModel.chapterOverviewArrayList.size,
                textView = requireView().findViewById(ViewIds.tvMessage),
                recyclerView = requireView().findViewById(ViewIds.rvChapterOverview),
                message = getString(R.string.please_wait_)
            )

        } else {
            swipeLayout?.isRefreshing = false
            AppHelper.utils.showErrorSnackbar(
                requireContext(),
                requireView().findViewById(ViewIds.rvChapterOverview),
                getString(R.string.err_no_connection)
            )
        }
    }

    override fun onItemClick(position: Int) {
        // The bookmark is cleared first so the model sent to the detail screen already reflects
        // it.
        clearBookmark(position)
        val intent = Intent(context, ChapterDetailActivity::class.java).let {
            it.putExtra("model", ChasingSacred.masterModel.chapterOverviewArrayList[position])
                .putExtra("position", position.toString())
        }
        // Request code 200 is the one onActivityResult checks; the position travels as a string.
        startActivityForResult(intent, 200)
    }

    override fun onImageClick(position: Int, imageList: ArrayList<ChapterOverviewImages>, image: Int) {
        val intent = Intent(context, MediaActivity::class.java).let {
            // The image list comes from the shared list entry at position, not from the imageList
            // argument, and image is the index of the tapped picture.
            it.putExtra("position", image).putParcelableArrayListExtra(
                "imageList",
                ChasingSacred.masterModel.chapterOverviewArrayList[position].chapterOverviewImagesList
            )
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        // Cancels any pending request so no reply is handled for a destroyed fragment.
        chapterCall?.cancel()
        super.onDestroy()
    }

    fun clearBookmark(position: Int) {
        // The cast throws ClassCastException when the host activity is not a HomeActivity.
        val activity = this.activity as HomeActivity
        // If the item's bookmarkId is among the activity's bookmark ids, the entry is reset in
        // place to bookmark "false" and bookmarkId "0".
        if (activity.getBookmarkIds().contains(ChasingSacred.masterModel.chapterOverviewArrayList[position].bookmarkId)) {
            ChasingSacred.masterModel.chapterOverviewArrayList[position].bookmark = "false"
            ChasingSacred.masterModel.chapterOverviewArrayList[position].bookmarkId = "0"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled detail screen leaves the list untouched.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 200) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val newModel = data.getParcelableExtra<ChapterOverview?>("data")
                    // Every entry whose id matches the returned model is replaced, and the updated
                    // list is handed to the adapter.
                    for (i in 0 until ChasingSacred.masterModel.chapterOverviewArrayList.size) {
                        if (newModel != null) {
                            if (newModel.id == ChasingSacred.masterModel.chapterOverviewArrayList[i].id) {
                                ChasingSacred.masterModel.chapterOverviewArrayList[i] =
                                    newModel
                                adapter?.updateList(ChasingSacred.masterModel.chapterOverviewArrayList)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
