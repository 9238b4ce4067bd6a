/*
 * Shows one inductive study guide as a PDF inside a WebView and lets the user add or remove a
 * bookmark on it. onCreate calls initData, which fills title, pdfUrl, bookmarkId, bookmark and
 * uniqueId from one of three intent shapes: a parcelled model, a bookmark-list launch or a
 * notification launch. initData then marks a notification read when asked, sets up the toolbar and
 * loads the viewer page if the device is online. Tapping the bookmark menu item goes through
 * updateBookmark to requestBookmark, whose success callback rewrites the local fields and the
 * matching entries in the shared ChasingSacred.masterModel lists, then redraws the icon.
 * onBackPressed hands the guide and, when bookmarked is true, the list position back to the
 * caller.
 */
package com.evmedor.sacred.screen

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.ui.dialog.LoadingDialog
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.model.InductiveStudyGuide
import com.evmedor.sacred.service.NotificationReceiver
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement
import kotlinx.android.synthetic.main.activity_inductive_study_guide_detail.*
import retrofit2.Call

class InductiveStudyGuideDetailActivity : AppCompatActivity() {
    private var networkChecker: NetworkChecker? = null
    private var userSession: AppPreferences? = null
    private var studyGuide: InductiveStudyGuide? = null
    /**
     * Kept so onDestroy can cancel a bookmark request that is still pending.
     */
    private var bookmarkCall: Call<JsonElement>? = null
    /**
     * Shown when a page starts loading and dismissed when it finishes, through the client set in
     * setupWebViewClient.
     */
    private var webLoadingIndicator: LoadingDialog? = null
    private lateinit var notificationReceiver: NotificationReceiver
    /**
     * Assigned only when the user taps the bookmark item; the success callback in requestBookmark
     * redraws this item and dereferences it with !!.
     */
    private var bookmarkItem: MenuItem? = null
    /**
     * Stays false until a bookmark request is sent, then holds the bookmark state from just before
     * that toggle; onBackPressed reads it to decide whether to return a position.
     */
    private var bookmarked = false
    private lateinit var firebaseAnalyticsHelper: AnalyticsTracker
    private var title = ""
    private var pdfUrl = ""
    private var bookmarkId = ""
    private var uniqueId = ""
    /**
     * Compared as text: only "true" counts as bookmarked, so empty or any other value draws the
     * outlined icon. After the server removes a bookmark, bookmarkId becomes "0".
     */
    private var bookmark = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.setImmersiveMode(this)
        setContentView(R.layout.activity_inductive_study_guide_detail)
        // initData reads layout views through synthetic accessors, so it must run after
        // setContentView.
        initData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_inductive_bookmark, menu)
        // Assumes the second item of menu_inductive_bookmark is the bookmark; if its id is
        // anything else, updateBookmark does nothing. Passing false only draws the icon for the
        // current state and sends no request.
        val item = menu!!.getItem(1)
        updateBookmark(item, false)
        return true
    }

    // A bookmarked guide is un-bookmarked by sending its bookmark id; "0" asks for a new bookmark.
    private fun updateBookmark(item: MenuItem, syncServer: Boolean) {
        if (item.itemId == R.id.bookmark) {
            if (bookmark == "true") {
                item.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_black_fill)
                if (syncServer) {
                    // When offline, only a snackbar is shown, and the icon and state stay
                    // unchanged.
                    if (networkChecker?.isConnected()!!) {
                        requestBookmark(bookmarkId)
                        // bookmark is still "true" here because the response has not arrived, so
                        // bookmarked becomes true.
                        bookmarked = bookmark.toBoolean()
                    } else {
                        AppHelper.showErrorSnackbar(
                            this,
                            inductiveStudyGuideItemRootView,
                            getString(R.string.err_no_connection)
                        )
                    }
                }
            } else {
                item.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_black_border)
                if (syncServer) {
                    if (networkChecker?.isConnected()!!) {
                        requestBookmark("0")
                        // bookmark is not "true" on this branch, so toBoolean gives false and
                        // bookmarked becomes false.
                        bookmarked = bookmark.toBoolean()
                    } else {
                        AppHelper.showErrorSnackbar(
                            this,
                            inductiveStudyGuideItemRootView,
                            getString(R.string.err_no_connection)
                        )
                    }
                }
            }
        }
    }

    /**
     * Example for pdfUrl: a url extra of base/files/ and a file of guide.pdf are appended without
     * an added separator, giving base/files/guide.pdf as the viewer's url parameter.
     */
    private fun initData() {
        networkChecker = NetworkChecker(this)
        userSession = AppPreferences(this)
        webLoadingIndicator = LoadingDialog(this)
        firebaseAnalyticsHelper = AnalyticsTracker(FirebaseAnalytics.getInstance(this), userSession!!)
        notificationReceiver = NotificationReceiver(this)
        // Registered for the "Notification" action; onDestroy unregisters it.
        registerReceiver(notificationReceiver, IntentFilter("Notification"))
        if (intent.hasExtra("model")) {
            // On this path each model field is read with !!, so a null title, bookmarkId,
            // bookmark, id or file throws here.
            studyGuide = intent.getParcelableExtra("model")
            title = studyGuide?.title!!
            bookmarkId = studyGuide?.bookmarkId!!
            bookmark = studyGuide?.bookmark!!
            uniqueId = studyGuide?.id!!
            pdfUrl =
                "http://docs.google.com/gview?embedded=true&url=" + intent.getStringExtra("url") + studyGuide?.file!!
        } else if (intent.hasExtra("fromBookmark")) {
            title = emptyIfNull(intent.getStringExtra("title"))
            pdfUrl = "http://docs.google.com/gview?embedded=true&url=" +
                    intent.getStringExtra("url") + intent.getStringExtra("fileName")
            bookmarkId = emptyIfNull(intent.getStringExtra("bookmarkId"))
            bookmark = emptyIfNull(intent.getStringExtra("bookmark"))
            uniqueId = emptyIfNull(intent.getStringExtra("uniqueId"))
        } else {
            // Any other launch is treated as a notification, where the file may arrive under a
            // "file" key of any type, so it is read as an untyped extra and turned into text.
            AppHelper.logIntentExtras(this)
            title = emptyIfNull(intent.getStringExtra("title"))
            uniqueId = emptyIfNull(intent.getStringExtra("uniqueId"))
            bookmarkId = emptyIfNull(intent.getStringExtra("bookmarkId"))
            bookmark = emptyIfNull(intent.getStringExtra("bookmark"))
            for (key in intent.extras!!.keySet()) {
                if (key == "file") {
                    pdfUrl = "http://docs.google.com/gview?embedded=true&url=" +
                            emptyIfNull(intent.extras!![key]!!.toString())
                    // Only the first "file" key matters; the loop stops once it is found.
                    break
                }
            }
            // If the notification carried no bookmarkId, the state is taken from the first entry
            // of the shared notification list, but only when that entry has the same uniqueId.
            if (bookmarkId.isBlank()) {
                if (ChasingSacred.masterModel.notificationList.size > 0) {
                    if (uniqueId == ChasingSacred.masterModel.notificationList[0].uniqueId) {
                        bookmarkId =
                            emptyIfNull(ChasingSacred.masterModel.notificationList[0].notificationData?.bookmarkId)
                        bookmark =
                            emptyIfNull(ChasingSacred.masterModel.notificationList[0].notificationData?.bookmark)
                    }
                }
            }
        }

        // The notification is marked read only when both notificationId and uniqueId extras are
        // present.
        if (intent.hasExtra("notificationId") && intent.hasExtra("uniqueId")) {
            AppHelper.markNotificationRead(
                this,
                emptyIfNull(userSession!!.userId),
                emptyIfNull(intent.getStringExtra("notificationId")),
                "inductiveStudyGuideNotification",
                emptyIfNull(intent.getStringExtra("uniqueId")),
                1
            )
        }
        setupToolbar()
        // When offline at start, no page is loaded; the reload menu item can try again later.
        if (networkChecker!!.isConnected()) {
            loadPdfView()
        } else {
            AppHelper.showErrorSnackbar(
                this,
                inductiveStudyGuideItemRootView,
                getString(R.string.err_no_connection)
            )
        }
    }


    /**
     * JavaScript is turned on so the embedded viewer page inside the iframe can run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadPdfView() {
        // pdfUrl is HTML-escaped so quotes and ampersands cannot end the single-quoted src
        // attribute early; for example "&" becomes "&amp;", which the parser turns back into "&".
        // The iframe fills the whole WebView.
        val html =
            "<iframe src='" + TextUtils.htmlEncode(pdfUrl) + "' \n              width='100%' height='100%' \n              style='border: none;'></iframe>"
        // Any exception from the settings or the load is dropped, which leaves the view as it was
        // and shows no message.
        try {
            webviewPdf.settings.javaScriptEnabled = true
            webviewPdf.settings.builtInZoomControls = false
            webviewPdf.settings.displayZoomControls = true
            webviewPdf.settings.loadWithOverviewMode = true
            webviewPdf.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
            webviewPdf.isScrollbarFadingEnabled = false
            webviewPdf.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webviewPdf.settings.setSupportZoom(true)
            webviewPdf.loadData(html, "text/html", "UTF-8")
            setupWebViewClient()
        } catch (ignored: Exception) {
        }
    }


    /**
     * Called on every load, so each reload replaces the previous client with a new one that links
     * the loading dialog to page start and finish.
     */
    private fun setupWebViewClient() {

        webviewPdf.webViewClient = (object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                webLoadingIndicator?.dismiss()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webLoadingIndicator?.show()
            }
        })

    }


    /**
     * Reads title, so it must run after initData has filled that field. It also logs a
     * detail-screen analytics event with the same title.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        getSupportActionBar()?.setTitle(title)
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The navigation arrow goes through onBackPressed so that a result is always set before
        // the activity finishes.
        toolbar.setNavigationOnClickListener { v -> onBackPressed() }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        firebaseAnalyticsHelper.logEvent("Android_Chasing_Detail_Screens", "Inductive Study Guide", title)
    }

    /**
     * Returns RESULT_OK with the guide, which is null unless launched with "model". The position
     * extra is passed back only when bookmarked is true; otherwise an empty string is sent.
     */
    override fun onBackPressed() {
        val position: String?
        position = if (bookmarked && intent.hasExtra("position")) {
            intent.getStringExtra("position")
        } else {
            ""
        }
        // This intent is the activity's own launch intent: putExtra changes it and returns it, so
        // it is reused as the result.
        val intent = intent.putExtra("data", studyGuide).putExtra("position", position)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Sends the user id, the given bookmark id, the content type and uniqueId. The callbacks then
     * show the outcome and keep local and shared state in step.
     */
    private fun requestBookmark(bookmarkId: String) {
        val userId = userSession?.userId!!
        bookmarkCall = BookmarkRequest(this, userId, bookmarkId, "inductive_study_guide",
            uniqueId, object : CommentCallback {
                // Any failure shows the generic error message, whatever the status code.
                override fun onFailed(statusCode: Int, msg: JsonElement?) {
                    AppHelper.showErrorSnackbar(
                        this@InductiveStudyGuideDetailActivity,
                        inductiveStudyGuideItemRootView,
                        getString(R.string.err_message)
                    )
                }

                override fun onSuccess(code: Int, json: JsonElement?) {
                    // A null body is ignored. Code 0 shows the server message as an error, code 1
                    // applies the change, and any other code does nothing.
                    if (json != null) {
                        when (code) {
                            0 -> {
                                AppHelper.showErrorSnackbar(
                                    this@InductiveStudyGuideDetailActivity,
                                    inductiveStudyGuideItemRootView,
                                    json.asJsonObject.get("message").asString
                                )
                            }
                            1 -> {
                                // A bookmarkId in the response means the guide is now bookmarked.
                                // Without it, the bookmark counts as removed and the state resets
                                // to "0" and "false".
                                if (json.asJsonObject.has("bookmarkId")) {
                                    studyGuide?.bookmarkId = json.asJsonObject.get("bookmarkId").asString
                                    studyGuide?.bookmark = "true"
                                    this@InductiveStudyGuideDetailActivity.bookmarkId =
                                        json.asJsonObject.get("bookmarkId").asString
                                    bookmark = "true"

                                    // Copies the new state into the shared guide list so other
                                    // screens show the same bookmark; only the first entry whose
                                    // id matches is updated.
                                    if (ChasingSacred.masterModel.inductiveStudyGuideArrayList.size > 0) {
                                        for (i in 0 until ChasingSacred.masterModel.inductiveStudyGuideArrayList.size) {
                                            if (uniqueId == ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].id) {
                                                ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].bookmarkId =
                                                    this@InductiveStudyGuideDetailActivity.bookmarkId
                                                ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].bookmark =
                                                    bookmark
                                                break
                                            }
                                        }
                                    }

                                    // The matching notification's data is updated the same way,
                                    // which lets a later notification launch fall back to the
                                    // current bookmark state.
                                    if (ChasingSacred.masterModel.notificationList.size > 0) {
                                        for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                            if (uniqueId == ChasingSacred.masterModel.notificationList[i].uniqueId) {
                                                ChasingSacred.masterModel.notificationList[i].notificationData?.bookmarkId =
                                                    this@InductiveStudyGuideDetailActivity.bookmarkId
                                                ChasingSacred.masterModel.notificationList[i].notificationData?.bookmark =
                                                    bookmark
                                                break
                                            }
                                        }
                                    }
                                } else {
                                    studyGuide?.bookmarkId = "0"
                                    studyGuide?.bookmark = "false"
                                    this@InductiveStudyGuideDetailActivity.bookmarkId = "0"
                                    bookmark = "false"

                                    if (ChasingSacred.masterModel.inductiveStudyGuideArrayList.size > 0) {
                                        for (i in 0 until ChasingSacred.masterModel.inductiveStudyGuideArrayList.size) {
                                            if (uniqueId == ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].id) {
                                                ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].bookmarkId =
                                                    this@InductiveStudyGuideDetailActivity.bookmarkId
                                                ChasingSacred.masterModel.inductiveStudyGuideArrayList[i].bookmark =
                                                    bookmark
                                                break
                                            }
                                        }
                                    }

                                    if (ChasingSacred.masterModel.notificationList.size > 0) {
                                        for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                            if (uniqueId == ChasingSacred.masterModel.notificationList[i].uniqueId) {
                                                ChasingSacred.masterModel.notificationList[i].notificationData?.bookmarkId =
                                                    this@InductiveStudyGuideDetailActivity.bookmarkId
                                                ChasingSacred.masterModel.notificationList[i].notificationData?.bookmark =
                                                    bookmark
                                                break
                                            }
                                        }
                                    }
                                }
                                // Redraws the icon with syncServer false so no second request is
                                // sent. This relies on onOptionsItemSelected having set
                                // bookmarkItem.
                                updateBookmark(bookmarkItem!!, false)
                                AppHelper.showSuccessSnackbar(
                                    this@InductiveStudyGuideDetailActivity,
                                    inductiveStudyGuideItemRootView,
                                    json.asJsonObject.get("message").asString
                                )
                            }
                        }
                    }
                }
            }).enqueue()
    }

    /**
     * Exceptions from unregistering are dropped, and any pending bookmark request is cancelled
     * before the activity is destroyed.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(notificationReceiver)
        } catch (ignored: Exception) {
        }
        bookmarkCall?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.bookmark) {
            // bookmarkItem is assigned after the request is enqueued; the success callback reads
            // it later to redraw the icon.
            updateBookmark(item, true)
            bookmarkItem = item
        } else if (item.itemId == R.id.reload) {
            if (networkChecker!!.isConnected()) {
                loadPdfView()
            } else {
                AppHelper.showErrorSnackbar(
                    this,
                    inductiveStudyGuideItemRootView,
                    getString(R.string.err_no_connection)
                )
            }
        }
        // Returns true for every item, including ones neither branch handles.
        return true
    }
}
