/*
 * Shows a two-column staggered grid of wallpapers that loads from the server page by page, with
 * pull-to-refresh and a detail screen for each item. onViewCreated builds the list and asks for
 * the first page with cursor "0". Each reply is parsed into wallpaperVideo, whose list the adapter
 * reads, and the cursor moves to the last id received. hasMore then decides whether updateFooter
 * asks for another page or removes the footer spinner. pendingCall holds the latest request so
 * that a refresh or onDestroy can cancel it, and items edited on the detail screen come back
 * through onActivityResult and replace their entry by id.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.network.request.CommentCallback
import app.network.request.WallpaperListRequest

import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.WallpaperAdapter
import com.evmedor.sacred.model.Wallpaper
import com.evmedor.sacred.model.WallpaperVideo
import com.evmedor.sacred.screen.WallpaperDetailActivity

import com.google.gson.JsonElement

import kotlinx.android.synthetic.main.fragment_wallpaper.*

import retrofit2.Call

/**
 * A simple [Fragment] subclass.
 */
class WallpaperFragment : Fragment(), WallpaperAdapter.OnWallpaperClickListener {

    /**
     * Created in setupViews. Every later use dereferences it with !!, so no request path may run
     * before setupViews.
     */
    private var networkChecker: NetworkChecker? = null
    /**
     * Supplies the userId sent with every page request. requestWallpapers dereferences that id
     * with !!.
     */
    private var apiSession: AppPreferences? = null
    /**
     * Holds only the most recent request, because each requestWallpapers call overwrites it.
     */
    private var pendingCall: Call<JsonElement>? = null
    /**
     * Built in setupViews over the same wallpaperVideo instance. Changes to wallpaperList
     * therefore reach the grid once a notify call follows.
     */
    private var adapter: WallpaperAdapter? = null
    /**
     * Set after each page that carries content: true when that page filled the server's limit. It
     * starts false, so updateFooter before any reply removes the spinner instead of fetching.
     */
    private var hasMore = false
    /**
     * Holds the shared item list plus the thumbPath, bigPath and limit from the latest reply.
     * bigPath is handed to the detail screen.
     */
    private var wallpaperVideo = WallpaperVideo()
    /**
     * Paging cursor. "0" means start from the top, and after each page it holds the id of that
     * page's last item.
     */
    private var lastWallpaperId = "0"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wallpaper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews runs before setupRefresh and both use the synthetic view references, which
        // exist only once the view has been created.
        setupViews()
        setupRefresh()
    }

    private fun setupRefresh() {
        swipeRefresh.setOnRefreshListener {
            // A swipe restarts paging from cursor "0" through refreshWallpapers.
            refreshWallpapers()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The call is cancelled here rather than in onDestroyView, so a reply can still arrive
        // after the view is gone. This is why both callbacks check view for null.
        if (pendingCall != null) {
            pendingCall?.cancel()
        }
        super.onDestroy()
    }

    private fun setupViews() {
        // initialize some variables
        networkChecker = NetworkChecker(context)
        // context!! throws if the fragment is detached. From onViewCreated it is attached.
        apiSession = AppPreferences(context!!)

        // set layout
        swipeRefresh.setColorSchemeResources(R.color.primary)

        // setup recyclerview
        AppHelper.showMessageOrList(
            wallpaperVideo.wallpaperList.size,
            tvMessage,
            rvWallpapers,
            getString(R.string.please_wait_)
        )
        // Two columns, scrolling vertically, so items of different heights pack unevenly.
        rvWallpapers.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        adapter = WallpaperAdapter(context!!, this, this, wallpaperVideo)
        rvWallpapers.adapter = adapter

        // Without a connection no first request is made. The list keeps the please-wait message
        // and the user can retry by swiping.
        if (networkChecker!!.isConnected()) {
            requestWallpapers(lastWallpaperId, false, false)
        } else {
            AppHelper.showErrorSnackbar(
                context!!,
                layoutRootView,
                getString(R.string.err_no_connection)
            )
        }

    }

    private fun loadNextPage() {
        if (networkChecker!!.isConnected()) {
            // Continues from the current cursor. isLoadMore lets handleResult know the footer
            // spinner may be showing.
            requestWallpapers(lastWallpaperId, isRefresh = false, isLoadMore = true)
        } else {
            AppHelper.showErrorSnackbar(
                context!!,
                rvWallpapers,
                getString(R.string.err_no_connection)
            )
        }
    }

    fun updateFooter() {
        // hasMore reflects the last page with content. A full page triggers another fetch,
        // otherwise the footer spinner is taken out of its container.
        if (hasMore) {
            loadNextPage()
        } else {
            if (layoutLoadMore != null) {
                if (progressLoadMore != null) {
                    layoutLoadMore.removeView(progressLoadMore)
                }
            }
        }
    }

    private fun refreshWallpapers() {
        if (pendingCall != null) {
            // The call is cancelled only once it has started. A call that exists but was never
            // executed is left alone and is replaced by the new request below.
            if (pendingCall!!.isExecuted) {
                pendingCall!!.cancel()
                if (layoutLoadMore != null) {
                    if (progressLoadMore != null) {
                        layoutLoadMore.removeView(progressLoadMore)
                    }
                }
            }
        }

        AppHelper.showMessageOrList(
            wallpaperVideo.wallpaperList.size,
            tvMessage,
            rvWallpapers,
            getString(R.string.please_wait_)
        )
        // Resetting the cursor to "0" makes onSuccess clear the old items before adding the new
        // page.
        lastWallpaperId = "0"
        // The spinner is turned on before the connection check and turned off again in the offline
        // branch.
        swipeRefresh.isRefreshing = true

        if (networkChecker!!.isConnected()) {
            requestWallpapers(lastWallpaperId, isRefresh = true, isLoadMore = false)
        } else {
            swipeRefresh.isRefreshing = false
            AppHelper.showErrorSnackbar(
                context!!,
                rvWallpapers,
                getString(R.string.err_no_connection)
            )
        }

    }

    private fun requestWallpapers(
        cursor: String,
        isRefresh: Boolean,
        isLoadMore: Boolean
    ) {
        // The request is built and fetched at once, and pendingCall receives the returned call.
        // The cursor, isRefresh and isLoadMore values are captured by the callback for use when
        // the reply arrives.
        pendingCall = WallpaperListRequest(
            context!!,
            apiSession?.userId!!,
            cursor,
            object : CommentCallback {
                override fun onSuccess(status: Int, response: JsonElement?) {
                    // A reply that comes after the fragment lost its view is dropped; the next
                    // onViewCreated asks again.
                    if (view == null) return
                    if (response != null) {
                        when (status) {
                            // Status 1 is a successful page. Status 0 and any other status, as
                            // well as a null response, take the other branches below.
                            1 -> {

                                // Cursor "0" marks a first load or a refresh, so the old items are
                                // dropped. Without this a refresh would append duplicates.
                                if (cursor == "0") {
                                    wallpaperVideo.wallpaperList.clear()
                                    adapter!!.notifyDataSetChanged()
                                }

                                val itemList: ArrayList<Wallpaper> = arrayListOf()

                                // When "content" is missing, the list, cursor and hasMore keep
                                // their old values, and the footer step below uses the old
                                // hasMore.
                                if (response.asJsonObject.has("content")) {
                                    val node: JsonElement = response.asJsonObject["content"]
                                    val objData = node.asJsonObject
                                    if (objData.has("thumbPath")) {
                                        wallpaperVideo.thumbPath = objData["thumbPath"].asString
                                    }
                                    if (objData.has("bigPath")) {
                                        wallpaperVideo.bigPath = objData["bigPath"].asString
                                    }
                                    // When "limit" is absent, the previous value in wallpaperVideo
                                    // stays in use for the hasMore test.
                                    if (objData.has("limit")) {
                                        wallpaperVideo.limit = objData["limit"].asInt
                                    }
                                    if (objData.has("wallpaperList")) {
                                        val array = objData["wallpaperList"].asJsonArray
                                        if (array.size() > 0) {
                                            // Each missing field gets a default (0, "" or false),
                                            // so a sparse item still produces a Wallpaper.
                                            for (i in 0 until array.size()) {
                                                itemList.add(
                                                    Wallpaper(
                                                        if (array[i].asJsonObject
                                                                .has("id")
                                                        ) array[i].asJsonObject["id"].asInt else 0,
                                                        if (array[i].asJsonObject.has("title")
                                                        ) array[i].asJsonObject["title"].asString else "",
                                                        if (array[i].asJsonObject.has("photo")
                                                        ) array[i].asJsonObject["photo"].asString else "",
                                                        if (array[i].asJsonObject.has("width")
                                                        ) array[i].asJsonObject["width"].asInt else 0,
                                                        if (array[i].asJsonObject.has("height")
                                                        ) array[i].asJsonObject["height"].asInt else 0,
                                                        if (array[i].asJsonObject.has("bookmarkId")
                                                        ) array[i].asJsonObject["bookmarkId"].asInt else 0,
                                                        if (array[i].asJsonObject.has("bookmark")
                                                        ) array[i].asJsonObject["bookmark"].asBoolean else false
                                                    )
                                                )
                                                // The cursor is overwritten on every pass, so it
                                                // ends at the last item's id. For example, ids 41,
                                                // 40, 39 leave it at "39".
                                                lastWallpaperId = array[i].asJsonObject["id"].asString
                                            }
                                        }
                                    }

                                    // For example, with limit 20, a page of 20 items sets hasMore
                                    // to true and a page of 7 sets it to false. An empty
                                    // wallpaperList array gives 0, which is below any positive
                                    // limit.
                                    hasMore = itemList.size >= wallpaperVideo.limit
                                    wallpaperVideo.wallpaperList.addAll(itemList)
                                    adapter!!.notifyDataSetChanged()
                                    // The list is shown again using the updated size, now with the
                                    // no-wallpapers text as the message for the empty case.
                                    AppHelper.showMessageOrList(
                                        wallpaperVideo.wallpaperList.size,
                                        tvMessage,
                                        rvWallpapers,
                                        getString(R.string.no_wallpapers)
                                    )
                                }

                                // handle footer
                                if (!hasMore) {
                                    // After the last page the footer spinner is removed, so
                                    // updateFooter stops asking for more.
                                    if (layoutLoadMore != null) {
                                        if (progressLoadMore != null) {
                                            layoutLoadMore.removeView(progressLoadMore)
                                        }
                                    }
                                }

                                // handle results
                                handleResult(
                                    isSuccess = true,
                                    isRefresh = isRefresh,
                                    isLoadMore = isLoadMore,
                                    message = getString(R.string.no_wallpapers)
                                )

                            }
                            0 -> {
                                // The server's own message is read from the top-level object and
                                // shown as a toast through handleResult.
                                val objData = response.asJsonObject
                                val message = objData["message"].asString
                                handleResult(
                                    isSuccess = false,
                                    isRefresh = isRefresh,
                                    isLoadMore = isLoadMore,
                                    message = message
                                )
                            }
                        }
                    }
                }

                override fun onFailed(status: Int, response: JsonElement?) {
                    // A failed call shows the generic error text and stops the spinners the same
                    // way a status-0 reply does.
                    if (view == null) return
                    handleResult(
                        isSuccess = false,
                        isRefresh = isRefresh,
                        isLoadMore = isLoadMore,
                        message = getString(R.string.err_message)
                    )
                }

            }).fetch()
    }

    /**
     * A failure shows the message. When the list is empty, both the footer spinner and the
     * refresh spinner are stopped. Otherwise only the refresh spinner is stopped.
     */
    private fun handleResult(
        isSuccess: Boolean,
        isRefresh: Boolean,
        isLoadMore: Boolean,
        message: String
    ) {
        if (!isSuccess) {
            // Only failures produce a toast, since a successful reply needs no message.
            Toast.makeText(context!!, message, Toast.LENGTH_SHORT).show()
        }

        // With an empty list, the footer spinner is removed only for a refresh or a load-more
        // request. The first load started from setupViews leaves it in place.
        if (wallpaperVideo.wallpaperList.size == 0) {
            if (isLoadMore || isRefresh) {
                if (layoutLoadMore != null) {
                    if (progressLoadMore != null) {
                        layoutLoadMore.removeView(progressLoadMore)
                    }
                }
                if (isRefresh) {
                    if (swipeRefresh != null) {
                        swipeRefresh.isRefreshing = false
                    }
                }
            }
        } else {
            // With a non-empty list, only the refresh spinner is stopped, and only for a refresh.
            if (isRefresh) {
                if (swipeRefresh != null) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    override fun onWallpaperClick(position: Int) {
        // position indexes wallpaperList directly, so adapter positions must match list indices.
        // Request code 100 is the one onActivityResult matches.
        startActivityForResult(
            Intent(context, WallpaperDetailActivity::class.java)
                .putExtra("data", wallpaperVideo.wallpaperList[position])
                .putExtra("bigPath", wallpaperVideo.bigPath),
            100
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result that carries an Intent is applied. A cancelled detail screen leaves
        // the list unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            // !! throws if the detail screen returned OK without a "data" extra.
            val itemData: Wallpaper = data.getParcelableExtra<Wallpaper>("data")!!
            // A linear search by id replaces the first matching item and refreshes only that cell.
            // An id that is no longer in the list is ignored.
            for (i in 0 until wallpaperVideo.wallpaperList.size) {
                if (itemData.id == wallpaperVideo.wallpaperList[i].id) {
                    wallpaperVideo.wallpaperList[i] = itemData
                    adapter!!.notifyItemChanged(i)
                    break
                }
            }
        }
    }

}
