/*
 * Shows the user's notification list from the shared ChasingSacred.masterModel, fetches a fresh
 * copy from the server, and opens a detail screen when an item is tapped. onCreate first runs
 * setupViews, which draws the cached list at once and starts a load when NetworkChecker reports a
 * connection, then setupSwipeRefresh, which ties the pull gesture to refreshNotifications.
 * loadNotifications parses the reply into masterModel.notificationList and notificationFilePath,
 * recounts unread items into ChasingSacred.unreadNotificationCount and hands the list to the
 * adapter. A tap marks the row read locally, reports it through
 * AppHelper.utils.markNotificationRead and starts a detail activity with request code 200, whose
 * RESULT_OK lowers the unread count in onActivityResult.
 */
package com.evmedor.sacred.screen

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.facebook.auth.showError
import app.network.request.CommentCallback
import app.network.request.NotificationListRequest
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.NotificationListAdapter
import com.evmedor.sacred.model.notification.Notification
import com.evmedor.sacred.model.notification.NotificationFilePath
import com.evmedor.sacred.service.NotificationReceiver
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import retrofit2.Call

/**
 * Serves as its own item click listener: setupViews passes this activity to the adapter both as
 * the context and as the OnNotificationClickListener.
 */
class NotificationActivity : AppCompatActivity(), NotificationListAdapter.OnNotificationClickListener {

    /**
     * Set in setupViews; its isConnected answer decides whether a load is sent or the offline
     * message is shown instead.
     */
    private lateinit var networkManager: NetworkChecker
    /**
     * Supplies the userId sent with every mark-read call in onNotificationClick, and is also
     * handed to the analytics tracker.
     */
    private lateinit var sessionManager: AppPreferences
    /**
     * Null until setupViews builds it; the reply handler reaches it through a safe call, so a
     * reply arriving while it is null updates the model but not the list view.
     */
    private var adapter: NotificationListAdapter? = null
    /**
     * Holds the call from the most recent load so onDestroy can cancel it; each load overwrites
     * it, so only the latest call is kept.
     */
    private var notificationCall: Call<JsonElement>? = null
    /**
     * Registered in setupViews for broadcasts with the action "Notification" and unregistered in
     * onDestroy.
     */
    private lateinit var notificationReceiver: NotificationReceiver
    /**
     * Used once, at setup, to log a single screen-view event for this screen.
     */
    private lateinit var firebaseAnalyticsHelper: AnalyticsTracker



    /**
     * A pull calls refreshNotifications with its default showProgress of true; onCreate calls this
     * after setContentView, so the swipeRefresh view exists by then.
     */
    private fun setupSwipeRefresh() {
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            refreshNotifications()
        }
    }

    /**
     * Order matters here: networkManager and sessionManager are set before the tracker that needs
     * sessionManager and before the isConnected check, and the adapter is attached before
     * loadNotifications so the reply has a list view to update.
     */
    private fun setupViews() {
        networkManager = NetworkChecker(this)
        sessionManager = AppPreferences(context = this)


        val firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this)
        firebaseAnalyticsHelper = AnalyticsTracker(firebaseAnalyticsInstance, sessionManager)
        firebaseAnalyticsHelper.logEvent("Chasing_Screens","Android_Screens",
            "Notification")


        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeResources(R.color.primary)
        notificationReceiver = NotificationReceiver(this)
        // The receiver gets this activity and stays registered for the activity's lifetime, until
        // onDestroy unregisters it.
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.notification)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // Sends the toolbar's up arrow through onBackPressed, so it behaves the same as the system
        // back action.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)

        // Before any request, the cached list size is passed with the please-wait text; later
        // calls pass the same views with empty_notification after a parsed list, or with
        // err_message when offline or on failure.
        AppHelper.utils.showMessageOrList(
            ChasingSacred.masterModel.notificationList.size, findViewById(R.id.tv_message), findViewById(
                R.id.rvNotificationList), getString(R.string.please_wait_) )

        val recyclerView = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvNotificationList)
        recyclerView.layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter starts on the list cached in masterModel, so a reopened screen shows the
        // previous results until the new reply replaces them.
        adapter = NotificationListAdapter(this, this , ChasingSacred.masterModel.notificationList)
        recyclerView.adapter = adapter
        // Offline, no request is sent and the message text switches from please-wait to
        // err_message.
        if (networkManager.isConnected()) {
            loadNotifications()
        } else {
            AppHelper.utils.showMessageOrList(
                ChasingSacred.masterModel.notificationList.size,
                findViewById(R.id.tv_message),
                findViewById(R.id.rvNotificationList),
                getString(R.string.err_message)
            )
        }
    }

    /**
     * Enqueues one NotificationListRequest whose callbacks update the shared model and the views
     * later; it is public and is called both from setupViews and from refreshNotifications.
     */
    fun loadNotifications() {

        val request = NotificationListRequest(this, object : CommentCallback {
            override fun onSuccess(responseCode: Int, response: JsonElement?) {
                // Whatever the reply holds, the request is over: a pull's spinner stops.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                // A null body skips all parsing, so the cached list and message view stay as they
                // were, with only the spinner stopped.
                if (response != null) {
                    // Code 0 shows an error toast, code 1 parses the content, and any other code
                    // leaves the model and views unchanged.
                    when (responseCode) {
                        0 -> {
                            this@NotificationActivity.showError(getString(R.string.err_message))
                        }

                        1 -> {
                            // When "content" is missing or JSON null, nothing in the model is
                            // replaced and the message view keeps its earlier text.
                            if (response.asJsonObject.has("content") && !response.asJsonObject.get("content").isJsonNull) {
                                val contentObj = response.asJsonObject.get("content").asJsonObject

                                // mediaPaths supplies the path prefixes that onNotificationClick
                                // joins to each item's file names; if it is absent, the prefixes
                                // from an earlier load stay in effect.
                                if (contentObj.has("mediaPaths") && !contentObj.get("mediaPaths").isJsonNull) {
                                    ChasingSacred.masterModel.notificationFilePath = Gson().fromJson(
                                        contentObj.get("mediaPaths").asJsonObject, object : TypeToken<NotificationFilePath>() {}.type
                                    )
                                }

                                // Notification List
                                if (contentObj.has("notificationList") && !contentObj.get("notificationList").isJsonNull) {
                                    // The whole list is replaced by a new ArrayList built by Gson,
                                    // then each element's "data" object is parsed a second time,
                                    // on its own, into notificationData.
                                    ChasingSacred.masterModel.notificationList = Gson().fromJson(
                                        contentObj.get("notificationList").asJsonArray, object : TypeToken<ArrayList<Notification>>() {}.type
                                    )

                                    // Count how many notifications are NOT read
                                    var unreadCount = 0

                                    // The same index i addresses both the parsed list and the raw
                                    // JSON array, which holds because Gson builds one list element
                                    // per array entry, in order. Example: three entries with
                                    // isRead 0, 1 and null give unreadCount 1.
                                    for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                        if (contentObj.get("notificationList").asJsonArray
                                                .get(i).asJsonObject.has("data")
                                            && !contentObj.get("notificationList").asJsonArray
                                                .get(i).asJsonObject.get("data").isJsonNull) {

                                            ChasingSacred.masterModel.notificationList[i].notificationData =
                                                Gson().fromJson(
                                                    contentObj.get("notificationList").asJsonArray
                                                        .get(i).asJsonObject.get("data").asJsonObject,
                                                    object : TypeToken<com.evmedor.sacred.model.notification.NotificationData>() {}.type
                                                )
                                        }

                                        // Count unread
                                        val isRead = ChasingSacred.masterModel.notificationList[i].isRead
                                        // Only an explicit 0 counts as unread; a missing isRead is
                                        // not counted.
                                        if (isRead != null && isRead == 0) {
                                            unreadCount++
                                        }
                                    }
                                    // unreadNotificationCount holds the unread count. onActivityResult
                                    // lowers it after a detail screen returns RESULT_OK.
                                    ChasingSacred.unreadNotificationCount = unreadCount
                                    // The adapter receives the same list object held in
                                    // masterModel, so the flags that onNotificationClick sets on
                                    // those items are the ones it shows.
                                    adapter?.updateList(ChasingSacred.masterModel.notificationList)

                                    // An empty parsed list makes this call show the
                                    // empty_notification text in place of please-wait.
                                    AppHelper.utils.showMessageOrList(
                                        ChasingSacred.masterModel.notificationList.size,
                                        findViewById(R.id.tv_message),
                                        findViewById(R.id.rvNotificationList),
                                        getString(R.string.empty_notification)
                                    )

                                    // Stop refresh indicator if active
                                    val swipeRef = findViewById<SwipeRefreshLayout?>(R.id.swipeRefresh)
                                    if (swipeRef != null) {
                                        swipeRef.isRefreshing = false
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // The cached list stays in place. The message view and an error toast report the
            // failure, and a pull's spinner stops.
            override fun onFailed(responseCode: Int, response: JsonElement?) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                AppHelper.utils.showMessageOrList(
                    ChasingSacred.masterModel.notificationList.size,
                    findViewById(R.id.tv_message),
                    findViewById(R.id.rvNotificationList),
                    getString(R.string.err_message)
                )
                this@NotificationActivity.showError(getString(R.string.err_message))
            }
        })
        notificationCall = request.enqueueRequest()
    }

    /**
     * showProgress defaults to true, the value the pull gesture uses; offline, the spinner is
     * stopped at once and a toast is shown, while the list and message view are left unchanged.
     */
    private fun refreshNotifications(showProgress: Boolean = true) {
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        if (swipeRefresh != null && showProgress) {
            swipeRefresh.isRefreshing = true
        }

        if (networkManager.isConnected()) {
            loadNotifications()
        } else {
            val swipeRefresh = findViewById<SwipeRefreshLayout?>(R.id.swipeRefresh)
            if (swipeRefresh != null) {
                swipeRefresh.isRefreshing = false
            }
            showError(getString(R.string.err_message))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 200 is the one used by every startActivityForResult in onNotificationClick.
        // A RESULT_OK from any of those screens lowers the unread count kept in
        // ChasingSacred.unreadNotificationCount by one.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // Example: three unread items give a count of 3, and returning RESULT_OK from one
            // detail screen lowers it to 2.
            ChasingSacred.unreadNotificationCount = ChasingSacred.unreadNotificationCount - 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive mode is applied before the layout is set, and setupViews runs only after
        // setContentView, because both of its helpers look up views by id.
        AppHelper.utils.setImmersiveMode(this)
        setContentView(R.layout.activity_notification)
        setupViews()
        setupSwipeRefresh()
    }

    override fun onDestroy() {
        // Any exception from unregistering is caught and dropped, so the call cancel and
        // super.onDestroy still run.
        try {
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {

        }
        // Cancelling the saved call stops the latest pending request from being processed normally
        // after the screen is gone.
        if (notificationCall != null) {
            notificationCall!!.cancel()
        }
        super.onDestroy()
    }

    /**
     * Hides the row's dot and sets isRead to 1 in the shared model before branching on type, so
     * every tapped type is marked read locally. Each type that opens a screen then uses request
     * code 200 and calls markNotificationRead with the userId, notificationId, type and uniqueId.
     */
    override fun onNotificationClick(position: Int, view: View) {
        view.findViewById<TextView>(R.id.tvItemDot).visibility=View.INVISIBLE
        ChasingSacred.masterModel.notificationList[position].isRead=1
        // The item's type picks the target screen: "bibleNotification" only keeps the local read
        // mark and sends no server call, and an unknown type shows the error toast.
        if (ChasingSacred.masterModel.notificationList.size > 0) when (emptyIfNull( ChasingSacred.masterModel.notificationList[position].type)) {
            "bibleNotification" -> {

            }

            "videoNotification" -> {
                // The file extra joins the videoPath prefix from mediaPaths with the item's video
                // name, so a prefix of videos/ and a name of clip.mp4 give videos/clip.mp4.
                startActivityForResult(Intent(this, VideoPlayerActivity::class.java)
                    .putExtra("file",
                        ChasingSacred.masterModel.notificationFilePath.videoPath + emptyIfNull(
                            ChasingSacred.masterModel.notificationList[position].notificationData?.video)), 200)
                // The server is told about the read only after the detail screen has been started;
                // the local flag was already set above.
                AppHelper.utils.markNotificationRead(this,
                    emptyIfNull( sessionManager.userId), emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].type),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))

            }

            "wallpaperNotification" -> {
                // The image extra joins wallpaperBigPath with the item's photo name, and the
                // bookmark fields are passed on to the detail screen.
                startActivityForResult(Intent(this, WallpaperDetailActivity::class.java)
                    .putExtra("title",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.title))
                    .putExtra("uniqueId", emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))
                    .putExtra("notificationImage", ChasingSacred.masterModel.notificationFilePath.wallpaperBigPath + emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.photo))
                    .putExtra("notificationId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId))
                    .putExtra("bookmark",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmark))
                    .putExtra("bookmarkId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmarkId)), 200)
                AppHelper.utils.markNotificationRead(
                    this, emptyIfNull( sessionManager.userId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].type),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))

            }

            "dailyDevotionalNotification" -> {
                // Carries the most extras of any branch: the quote, reading, prayer and date text,
                // plus an image built from dailyDevotionalBigPath and the item's image name.
                startActivityForResult(Intent(this, DailyDevotionalDetailActivity::class.java)
                    .putExtra("title",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.title)).putExtra(
                        "uniqueId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))
                    .putExtra("quote", emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.quote))
                    .putExtra("notificationId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId))
                    .putExtra("notificationImage", ChasingSacred.masterModel.notificationFilePath.dailyDevotionalBigPath + emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.image))
                    .putExtra("readingForToday",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.readingForToday))
                    .putExtra("prayer", emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.prayer))
                    .putExtra("dailyDate", emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.dailyDate))
                    .putExtra("bookmark",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmark))
                    .putExtra("bookmarkId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmarkId)), 200)
                AppHelper.utils.markNotificationRead(
                    this, emptyIfNull( sessionManager.userId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].type),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))

            }

            "inductiveStudyGuideNotification" -> {
                // The file extra joins inductivePdfPath with the item's file name, in the same way
                // the other branches build their paths.
                startActivityForResult(Intent(this, InductiveStudyGuideDetailActivity::class.java)
                    .putExtra("title",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.title))
                    .putExtra("uniqueId", emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))
                    .putExtra("file", ChasingSacred.masterModel.notificationFilePath.inductivePdfPath + emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.file))
                    .putExtra("notificationId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId))
                    .putExtra("bookmark",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmark))
                    .putExtra("bookmarkId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmarkId)), 200)
                AppHelper.utils.markNotificationRead(
                    this, emptyIfNull( sessionManager.userId),

                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].type),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId)
                )

            }

            "chapterNotification" -> {
                // Passes no media path, only the title, description, ids and bookmark fields from
                // the item.
                startActivityForResult(Intent(this, ChapterDetailActivity::class.java)
                    .putExtra("title",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.title))
                    .putExtra("description",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.description)).putExtra(
                        "uniqueId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))
                    .putExtra("notificationId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId))
                    .putExtra("bookmark", emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmark))
                    .putExtra("bookmarkId",
                        emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationData?.bookmarkId))

                    , 200)
                AppHelper.utils.markNotificationRead(
                    this, 
                    emptyIfNull(sessionManager.userId),
                    
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].notificationId),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].type),
                    emptyIfNull( ChasingSacred.masterModel.notificationList[position].uniqueId))

            }


            else -> AppHelper.utils.showToast(this, getString(R.string.err_message))
        }
    }
}
