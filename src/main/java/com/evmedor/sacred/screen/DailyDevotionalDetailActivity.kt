/*
 * Shows one daily devotional with its image, quote, reading, prayer and date. From here the user
 * can bookmark it, save a selected passage as a note, share the quote, and preview or open its
 * comments. onCreate builds the color picker, then initialize fills the shared string fields from
 * one of three intent shapes: a parcelled model, bookmark extras or notification extras. After
 * that, showDetails and loadComments draw the screen and fetch comments. Text selection in the
 * three EditTexts reaches showEditNote through an accessibility delegate, which stores the chosen
 * text in quote for addNote and saveDevotionalNote. Bookmark results are also written into
 * ChasingSacred.masterModel, and onBackPressed returns the updated model and comment count to the
 * caller.
 */
package com.evmedor.sacred.screen

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.ColorPickerAdapter
import com.evmedor.sacred.model.Color
import com.evmedor.sacred.model.DailyDevotional
import com.evmedor.sacred.model.comment.CommentModel
import com.evmedor.sacred.screen.comment.GetCommentActivity
import com.evmedor.sacred.service.NotificationReceiver
import com.evmedor.sacred.utility.TouchImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonElement

import app.comments.ui.CommentThreadAdapter
import app.database.ChasingSacredDatabase
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.facebook.auth.intOrZero
import app.facebook.auth.nullToEmpty
import app.facebook.auth.relativeTime
import app.facebook.auth.zeroIfNull
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.network.request.CommentListRequest
import app.network.request.ManageNoteRequest

import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback

import retrofit2.Call

import java.util.Timer

class DailyDevotionalDetailActivity : AppCompatActivity(), ColorPickerAdapter.ColorClickListener {

    /**
     * Menu item whose icon the bookmark response redraws; it is assigned in onOptionsItemSelected
     * when the bookmark item is tapped and is null before that.
     */
    var bookmarkMenuItem: MenuItem? = null
    lateinit var notificationReceiver: NotificationReceiver
    var imageUrl: String = ""
    var title: String = ""
    var quote: String = ""
    var readingForToday: String = ""
    var dailyDate: String = ""
    var prayer: String = ""
    /**
     * Total comment count, taken from the intent, then from the comment list response or the
     * comment screen's result; updateCommentPreview derives the "more" label from it.
     */
    var commentCount: Int = 0
    var commentList: ArrayList<CommentModel> = ArrayList()

    /**
     * Bookmark state travels as strings: bookmark is "true" or "false" and decides the icon, while
     * bookmarkId holds the server id and is reset to "0" when the response carries none.
     * bookmarked records the state at the moment of a tap and decides whether onBackPressed
     * returns the list position.
     */
    var bookmarkId = ""
    var bookmark = ""
    /**
     * Devotional id used for the comment requests, the bookmark request and matching entries in
     * the shared lists of ChasingSacred.masterModel.
     */
    var uniqueId = ""
    var bookmarked = false
    var canAddNote = true
    lateinit var firebaseAnalyticsHelper: AnalyticsTracker

    // Color rectangle data array
    var colorList: ArrayList<Color> = ArrayList()
    /**
     * Adapter for the horizontal color strip; onColorSelect and the FAB click reload it from the
     * database after changing the selected color.
     */
    private var colorAdapter: ColorPickerAdapter?=null
    private var commentAdapter: CommentThreadAdapter? = null

    /**
     * Falls back to an empty CommentModel when the list is empty instead of indexing past the end.
     */
    private fun getFirstComment() = if (commentList.size > 0) commentList[0] else CommentModel()

    /**
     * Reads views, so it has to run after setContentView. It builds the helpers, registers the
     * notification receiver, fills the content fields from whichever intent shape launched the
     * screen, then sets up the toolbar and loads content.
     */
    fun initialize() {
        findViewById<FrameLayout>(R.id.layoutComment).isEnabled = true
        // Objects Initialization
        networkChecker = NetworkChecker(this)
        userSession = AppPreferences(this)
        progressDialog = LoadingDialog(this)
        databaseHelper = ChasingSacredDatabase(this)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalyticsHelper = AnalyticsTracker(firebaseAnalytics, userSession!!)
        notificationReceiver = NotificationReceiver(this)
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        // Opened from a devotional list: the parcelled model supplies every field, and each !!
        // throws if that field is null. The image URL is the "url" extra prefix plus the model's
        // file name, and the read marker is shown when isPostRead is "1".
        if (intent.hasExtra("model")) {
            dailyDevotional = intent.getParcelableExtra("model")
            dailyDevotional!!.let {
                setPostReadVisible(it.isPostRead == "1")

                title = it.title!!
                quote = it.quote!!
                readingForToday = it.readingForToday!!
                prayer = it.prayer!!.trim()
                dailyDate = it.dailyDate!!

                bookmarkId = it.bookmarkId!!
                bookmark = it.bookmark!!
                uniqueId = it.id!!

                imageUrl = intent.getStringExtra("url") + it.image!!

                commentCount = intent.getIntExtra("commentCount", 0)
            }
        } else if (intent.hasExtra("fromBookmark")) {
            title = intent.getStringExtra("title").toString()
            quote = intent.getStringExtra("desc").emptyIfNull()
            readingForToday = intent.getStringExtra("reading").emptyIfNull()
            prayer = intent.getStringExtra("prayer").emptyIfNull().trim()
            dailyDate = intent.getStringExtra("dailyDate").emptyIfNull()
            bookmarkId = intent.getStringExtra("bookmarkId").emptyIfNull()
            bookmark = intent.getStringExtra("bookmark").emptyIfNull()
            uniqueId = intent.getStringExtra("uniqueId").emptyIfNull()

            imageUrl = intent.getStringExtra("url") + intent.getStringExtra("fileName")
        } else {
            // Any other launch is treated as coming from a notification, where the full image URL
            // arrives in a single extra.
            imageUrl = intent.getStringExtra("notificationImage").emptyIfNull()
            title = intent.getStringExtra("title").emptyIfNull()
            quote = intent.getStringExtra("quote").emptyIfNull()
            readingForToday = intent.getStringExtra("readingForToday").emptyIfNull()
            prayer = intent.getStringExtra("prayer").emptyIfNull().trim()
            uniqueId = intent.getStringExtra("uniqueId").emptyIfNull()

            bookmarkId = intent.getStringExtra("bookmarkId").emptyIfNull()
            bookmark = intent.getStringExtra("bookmark").emptyIfNull()

            // The image extra is read again by scanning the keys and calling toString, because
            // getStringExtra yields null when the stored value is not a String; the loop stops at
            // the first matching key.
            for (key in intent.extras!!.keySet()) {
                if (key == "notificationImage") {
                    imageUrl = intent.extras!![key]!!.toString().emptyIfNull()
                    break
                }
            }

            dailyDate = intent.getStringExtra("dailyDate").emptyIfNull()

            // A notification may arrive without bookmark data. In that case, if the newest entry
            // in the shared notification list has the same id, its bookmark id and flag are
            // copied. Only index 0 is checked, so an older matching notification is not consulted.
            if (bookmarkId.isBlank()) {
                if (ChasingSacred.masterModel.notificationList.size > 0) {
                    if (ChasingSacred.masterModel.notificationList.size > 0) {
                        if (uniqueId == ChasingSacred.masterModel.notificationList[0].uniqueId) {
                            bookmarkId = ChasingSacred.masterModel.notificationList[0]
                                    .notificationData?.bookmarkId.emptyIfNull()
                            bookmark = ChasingSacred.masterModel.notificationList[0]
                                    .notificationData?.bookmark.emptyIfNull()
                        }
                    }
                }
            }
        }

        // The notification is marked read on the server only when both its id and the devotional
        // id were passed.
        if (intent.hasExtra("notificationId") && intent.hasExtra("uniqueId"))
            AppHelper.markNotificationRead(
                    this, userSession!!.userId.emptyIfNull(),
                    intent.getStringExtra("notificationId").emptyIfNull(),
                    "dailyDevotionalNotification",
                    intent.getStringExtra("uniqueId").emptyIfNull(),
                    1
            )

        // Setup Toolbar
        setupToolbar()

        // Show details and load comments when online
        if (networkChecker!!.isConnected()) {
            // When offline, neither the content nor the comments are drawn here; only an error
            // snackbar is shown.
            showDetails()
            loadComments()
        } else
            AppHelper.showErrorSnackbar(
                    this,
                    findViewById<CoordinatorLayout>(R.id.dailyDevotionalDetailRootView),
                    getString(R.string.err_no_connection)
            )
    }

    /**
     * Each text block and its heading are made visible only when the trimmed value is non-blank,
     * so a blank section keeps the visibility the layout gives it.
     */
    fun showDetails() {

        Glide.with(this).load(imageUrl)
                .error(R.drawable.draw_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.draw_placeholder)
                .into(findViewById<ImageView>(R.id.imageDailyDevotional))

        if (quote.trim().isNotEmpty()) {
            findViewById<EditText>(R.id.edtQuote).setText(quote)
            findViewById<EditText>(R.id.edtQuote).visibility = View.VISIBLE
        }
        if (readingForToday.trim().isNotEmpty()) {
            findViewById<EditText>(R.id.edtReadForToday).setText(readingForToday)
            findViewById<EditText>(R.id.edtReadForToday).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvReadingForToday).visibility = View.VISIBLE
        }
        if (prayer.trim().isNotEmpty()) {
            findViewById<EditText>(R.id.edtPrayer).setText(prayer.trim())
            findViewById<EditText>(R.id.edtPrayer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvPrayer).visibility = View.VISIBLE
        }
        // dailyDate is parsed as "yyyy-MM-dd HH:mm:ss" and shown as abbreviated month, day, year
        // and 12-hour time with an AM/PM marker.
        if (dailyDate.trim().isNotEmpty()) {
            val lastUpdated = AppHelper.formatDate(
                    "yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy, hh:mm a",
                    dailyDate
            )
            findViewById<TextView>(R.id.tvDailyDate).text = lastUpdated
            findViewById<TextView>(R.id.tvDailyDate).visibility = View.VISIBLE
        }
    }

    /**
     * updateBookmarkIcon passes the current bookmarkId when the post is bookmarked and "0" when it
     * is not. The response, not the tap, then decides the new state.
     */
    private fun sendBookmarkRequest(bookmark: String) {

        val userId = userSession?.userId!!
        val postId = uniqueId

        // The call is kept in bookmarkCall, which saveDevotionalNote also writes to, so onDestroy
        // cancels whichever of the two requests was started last.
        bookmarkCall = BookmarkRequest(
                this, userId, bookmark, "daily_devotional",
                postId, object : CommentCallback {

            // Code 0 carries a server error message and code 1 means success; a null body shows
            // nothing at all.
            override fun onSuccess(code: Int, content: JsonElement?) {
                if (content != null) when (code) {
                    0 -> {
                        AppHelper.showErrorSnackbar(this@DailyDevotionalDetailActivity,
                                findViewById(android.R.id.content),
                                content.asJsonObject.get("message").asString
                        )
                    }
                    1 -> {
                        // A bookmarkId in a success response means the post is now bookmarked; its
                        // absence sets the id to "0" and the flag to "false". Either way the new
                        // state is written to the parcelled model, these fields, and the first
                        // matching entry of both shared lists in ChasingSacred.masterModel.
                        if (content.asJsonObject.has("bookmarkId")) {
                            dailyDevotional?.bookmarkId = content.asJsonObject
                                    .get("bookmarkId").asString
                            dailyDevotional?.bookmark = "true"

                            bookmarkId = content.asJsonObject
                                    .get("bookmarkId").asString
                            this@DailyDevotionalDetailActivity.bookmark = "true"

                            // Matching is by devotional id and the loop stops at the first hit, so
                            // a duplicate entry later in the list keeps its old state.
                            if (ChasingSacred.masterModel.dailyDevotionalArrayList.size > 0) {
                                for (x: Int in 0 until ChasingSacred.masterModel
                                        .dailyDevotionalArrayList.size)
                                    if (uniqueId == ChasingSacred.masterModel
                                                    .dailyDevotionalArrayList[x].id) {
                                        ChasingSacred.masterModel
                                                .dailyDevotionalArrayList[x].bookmarkId = bookmarkId
                                        ChasingSacred.masterModel
                                                .dailyDevotionalArrayList[x].bookmark = this@DailyDevotionalDetailActivity.bookmark

                                        break
                                    }
                            }

                            if (ChasingSacred.masterModel.notificationList.size > 0) {
                                for (x: Int in 0 until ChasingSacred.masterModel
                                        .notificationList.size)
                                    if (uniqueId == ChasingSacred.masterModel
                                                    .notificationList[x].uniqueId) {
                                        ChasingSacred.masterModel.notificationList[x]
                                                .notificationData?.bookmarkId = bookmarkId
                                        ChasingSacred.masterModel.notificationList[x]
                                                .notificationData?.bookmark = this@DailyDevotionalDetailActivity.bookmark

                                        break
                                    }
                            }
                        } else {
                            dailyDevotional?.bookmarkId = "0"
                            dailyDevotional?.bookmark = "false"

                            bookmarkId = "0"
                            this@DailyDevotionalDetailActivity.bookmark = "false"

                            if (ChasingSacred.masterModel.dailyDevotionalArrayList.size > 0) {
                                for (x: Int in 0 until ChasingSacred.masterModel
                                        .dailyDevotionalArrayList.size)
                                    if (uniqueId == ChasingSacred.masterModel
                                                    .dailyDevotionalArrayList[x].id) {
                                        ChasingSacred.masterModel
                                                .dailyDevotionalArrayList[x]
                                                .bookmarkId = bookmarkId
                                        ChasingSacred.masterModel
                                                .dailyDevotionalArrayList[x]
                                                .bookmark =
                                                this@DailyDevotionalDetailActivity.bookmark

                                        break
                                    }
                            }

                            if (ChasingSacred.masterModel.notificationList.size > 0) {
                                for (x: Int in 0 until ChasingSacred.masterModel
                                        .notificationList.size)
                                    if (uniqueId == ChasingSacred.masterModel
                                                    .notificationList[x].uniqueId) {
                                        ChasingSacred.masterModel
                                                .notificationList[x].notificationData
                                                ?.bookmarkId = bookmarkId
                                        ChasingSacred.masterModel
                                                .notificationList[x].notificationData
                                                ?.bookmark = this@DailyDevotionalDetailActivity.bookmark

                                        break
                                    }
                            }
                        }
                        // Passing false here only redraws the icon from the new bookmark string
                        // and sends no further request.
                        updateBookmarkIcon(bookmarkMenuItem!!, false)
                        AppHelper.showSuccessSnackbar(this@DailyDevotionalDetailActivity,
                                findViewById(android.R.id.content),
                                content.asJsonObject.get("message").asString
                        )
                    }
                }
            }

            // Transport or server failures show a generic error and leave every bookmark field and
            // the icon unchanged.
            override fun onFailed(code: Int, content: JsonElement?) {
                AppHelper.showErrorSnackbar(this@DailyDevotionalDetailActivity,
                        findViewById(android.R.id.content),
                        getString(R.string.err_message)
                )
            }
        }).enqueue()
    }

    /**
     * Sends the current quote text as a note. That text is the selection captured by showEditNote.
     * The note is tagged with the title as post id and the color saved for the "daily_devotional"
     * type, which onColorSelect updates.
     */
    private fun saveDevotionalNote(noteId: String, action: String) {
        AppLog.log("New Color : ${databaseHelper.getColorForType("daily_devotional")}")

        val userId = userSession?.userId!!
        val postId = title
        val color = databaseHelper.getColorForType("daily_devotional")
        val selectedText = quote

        bookmarkCall = ManageNoteRequest(
                this@DailyDevotionalDetailActivity,
                userId,
                noteId,
                action,
                postId,
                "daily_devotional",
                color,
                selectedText,
                object : CommentCallback {

                    override fun onSuccess(code: Int, content: JsonElement?) {
                        if (content != null) when (code) {
                            0 -> {
                                // In the 0, 1 and failure branches the loading dialog shown by
                                // addNote is dismissed, and the snackbar is handed to its dismiss
                                // callback rather than shown directly.
                                progressDialog?.dismiss()
                                progressDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {

                                        AppHelper.showErrorSnackbar(this@DailyDevotionalDetailActivity,
                                                findViewById(android.R.id.content),
                                                content.asJsonObject.get("message").asString
                                        )
                                    }

                                })

                            }
                            1 -> {


                                progressDialog?.dismiss()
                                progressDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        AppHelper.showSuccessSnackbar(this@DailyDevotionalDetailActivity,
                                                findViewById(android.R.id.content),
                                                content.asJsonObject.get("message").asString
                                        )
                                    }

                                })

                            }
                        }
                    }

                    override fun onFailed(code: Int, content: JsonElement?) {
                        progressDialog?.dismiss()
                        progressDialog?.setOnDismissCallback(object : DialogCallback {
                            override fun onDismissed(dialog: LoadingDialog) {
                                AppHelper.showErrorSnackbar(this@DailyDevotionalDetailActivity,
                                        findViewById(android.R.id.content),
                                        getString(R.string.err_message)
                                )
                            }

                        })

                    }
                }).enqueue()
    }

    /**
     * Called from initialize with the model's isPostRead flag; the icon and the label are always
     * toggled together.
     */
    private fun setPostReadVisible(visible: Boolean) {
        if (visible) {
            findViewById<ImageView>(R.id.ivReadPost).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvPostRead).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivReadPost).visibility = View.GONE
            findViewById<TextView>(R.id.tvPostRead).visibility = View.GONE
        }
    }

    /**
     * Previews the first comment's name, time and text, plus a count of the remaining ones, or
     * shows a no-comment message when the list is empty. It reads both commentList and
     * commentCount, so it is rerun after either changes.
     */
    private fun updateCommentPreview() {
        if (commentList.size > 0) {
            findViewById<TextView>(R.id.commentTime).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCommentUser).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvCommentUser).text =
                    "${getFirstComment().firstName.nullToEmpty()} " +
                            getFirstComment().lastName.nullToEmpty()

            val formattedCreatedDate = AppHelper.formatDate(
                    "yyyy-MM-dd HH:mm:ss",
                    "MMM dd, yyyy, hh:mm a",
                    getFirstComment().createdAt.emptyIfNull()
            )
            val formattedUpdatedDate = AppHelper.formatDate(
                    "yyyy-MM-dd HH:mm:ss",
                    "MMM dd, yyyy, hh:mm a",
                    getFirstComment().updatedAt.emptyIfNull()
            )

            // Dates are compared after formatting to minutes, so an edit within the same minute
            // counts as unedited. For example, created 10:00:05 and updated 10:00:40 both format
            // to 10:00 AM, so the creation time is shown.
            findViewById<TextView>(R.id.commentTime).text =
                    if (formattedCreatedDate != formattedUpdatedDate)
                        relativeTime(getFirstComment().updatedAt)
                    else
                        relativeTime(getFirstComment().createdAt)

            findViewById<TextView>(R.id.commentMessage).text = getFirstComment().comment

            // The label counts comments beyond the previewed one. With 5 in total it uses
            // comment_more with 4. With 101 in total the remainder is 100, which is over 99, so it
            // switches to comment_99more. With 1 or fewer the label is hidden.
            if (commentCount - 1 > 99)
                findViewById<TextView>(R.id.tvMore).text = getString(R.string.comment_99more)
            else
                findViewById<TextView>(R.id.tvMore).text =
                        getString(R.string.comment_more, commentCount - 1)
            findViewById<TextView>(R.id.tvMore).visibility =
                    if ((commentCount - 1) > 0) View.VISIBLE else View.GONE
        } else {
            findViewById<TextView>(R.id.commentMessage).text = getString(R.string.no_comment)
            findViewById<TextView>(R.id.commentTime).visibility = View.GONE
            findViewById<TextView>(R.id.tvCommentUser).visibility = View.GONE
            findViewById<TextView>(R.id.tvMore).visibility = View.GONE
        }
    }

    /**
     * The title comes from the title field, so initialize fills it before calling this; the screen
     * view is also logged to analytics with that title.
     */
    private fun setupToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(title)

        toolbar.setTitleTextColor(android.graphics.Color.WHITE)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_white)

        // onBackPressed either closes the note panel or sets the result, and finish then closes
        // the screen in both cases.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
            finish()
        }

        firebaseAnalyticsHelper.logEvent("Android_Chasing_Detail_Screens", "Daily Devotional", title)
    }

    /**
     * 987 is the request code used when the comment box opens GetCommentActivity. The returned
     * count replaces commentCount, but commentList is not reloaded here, so the preview keeps the
     * same first comment with the new count.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 987 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("commentCount")) {
                commentCount = data.getIntExtra("commentCount", 0)
            }
            updateCommentPreview()
        }
    }

    /**
     * With the note panel open, Back only closes the panel and restores the FAB; otherwise it
     * returns a result and finishes.
     */
    override fun onBackPressed() {

        if (findViewById<FrameLayout>(R.id.layoutEditNote).visibility == View.VISIBLE) {
            // The fields are disabled first: focus leaving a disabled field lands on another one,
            // whose focus listener shows the note panel again.
            findViewById<EditText>(R.id.edtQuote).isEnabled = false
            findViewById<EditText>(R.id.edtPrayer).isEnabled = false
            findViewById<EditText>(R.id.edtReadForToday).isEnabled = false
            findViewById<FrameLayout>(R.id.layoutEditNote).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabDailyDevotionalDetail).visibility = View.VISIBLE
        } else {

            // The list position goes back only if the post was bookmarked at the last tap and a
            // position was passed in; otherwise an empty string is returned.
            val returnVal = if (bookmarked && intent.hasExtra("position"))
                intent.getStringExtra("position") else ""

            dailyDevotional?.totalComments = commentCount.toString()

            // The launching intent is reused as the result, so all its original extras go back
            // too. Added to them are the model carrying the updated comment total, the position
            // and isPostRead true.
            val backIntent = intent.putExtra("data", dailyDevotional)
                    .putExtra("position", returnVal)
                    .putExtra("isPostRead", true)

            setResult(Activity.RESULT_OK, backIntent)

            commentList.clear()

            finish()
            // Cancel and purge discard any task still scheduled on the timer once the screen is
            // finishing.
            timer.cancel()
            timer.purge()
        }
    }

    /*----------------
     Color Picker Select Method
    -----------------*/
    override fun onColorSelect(position: Int) {
        // Marks the tapped color as selected in the database and reloads the strip from it. It
        // then saves that selection as the daily devotional note color read by saveDevotionalNote.
        databaseHelper.selectColor(colorList[position].color.emptyIfNull())

        colorAdapter?.updateList(databaseHelper.getAllColors())

        databaseHelper.saveColorPref(
                "daily_devotional",
                databaseHelper.getSelectedColor()
        )

        findViewById<RecyclerView>(R.id.rvColor).scrollToPosition(
                databaseHelper.getSelectedColorIndex()
        )
    }

    /**
     * The layout must be set before any findViewById, and the color strip is built from the
     * database before initialize fills the content and setupListeners attaches handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.setImmersiveMode(this)
        setContentView(R.layout.activity_daily_devotional_detail)

        // Fetching colors from DB
        databaseHelper = ChasingSacredDatabase(this)
        colorList = databaseHelper.getAllColors()
        findViewById<RecyclerView>(R.id.rvColor).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        colorAdapter = ColorPickerAdapter(this, colorList, this)
        findViewById<RecyclerView>(R.id.rvColor).adapter = colorAdapter

        // Keeps the soft keyboard hidden when these EditTexts take focus, so they can be focused
        // and selected for notes without typing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<EditText>(R.id.edtQuote).setShowSoftInputOnFocus(false)
            findViewById<EditText>(R.id.edtReadForToday).setShowSoftInputOnFocus(false)
            findViewById<EditText>(R.id.edtPrayer).setShowSoftInputOnFocus(false)
        }

        initialize()
        setupListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_bookmark_share, menu)

        // Only sets the icon from the current bookmark string; updateBookmarkIcon ignores the item
        // if its id is not the bookmark id.
        updateBookmarkIcon(menu!!.getItem(0), false)

        return true
    }

    /**
     * Exceptions from unregistering are ignored so the comment list is still cleared and both
     * pending calls are cancelled.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
        }
        commentList.clear()
        bookmarkCall?.cancel()
        commentCall?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when {
            item.itemId == R.id.bookmark -> {
                // A tap sends the bookmark toggle through updateBookmarkIcon and keeps the item so
                // the response can redraw its icon.
                updateBookmarkIcon(item, isFromMenuClick = true)
                bookmarkMenuItem = item
            }
            item.itemId == R.id.share -> {
                // Shares quote wrapped in curly quotes plus a fixed line of text through
                // ACTION_SEND. By then quote may hold a selected passage rather than the full
                // quote, since showEditNote overwrites it.
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND

                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tab_daily_devotionals))
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT, "\u201c$quote\u201d\n\n" + "For more such awesome quotes check out Chasing Sacred app at: https://play.google.com/store/apps/details?id=com.evmedor.sacred")
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                startActivity(sendIntent)

                firebaseAnalyticsHelper.logEvent("share", "Daily Devotional", title)
            }
        }

        // Every item is reported as handled, including ones not matched above.
        return true
    }

    /* ------------------------------
        Setup Listeners on UI Elements
    * ------------------------------*/
    private val timer = Timer()
    /**
     * Once attached to a field or the FAB, this delegate opens the note panel whenever that view
     * reports a text-selection change or a click. Exceptions from showEditNote are swallowed
     * inside the event.
     */
    private val accessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun sendAccessibilityEvent(host: View?, eventType: Int) {
            super.sendAccessibilityEvent(host, eventType)
            if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED ||
                    eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {

                try {
                    showEditNote()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * editTouched is true while one of the three fields holds focus or after a long press.
     * editTarget tells showEditNote where to take the note text from: 0 means the whole quote
     * field, 1 the quote selection, 2 the reading selection and 3 the prayer selection.
     */
    var editTouched = false
    var editTarget = 0

    /**
     * Wires text selection, the FAB, the image preview, the add-note button and the comment box.
     * The three text fields share one pattern and differ only in editTarget.
     */
    @SuppressLint("InflateParams")
    fun setupListeners() {
        // Focus and long-click listeners select text for a note
        findViewById<EditText>(R.id.edtQuote).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            editTouched = hasFocus
            if (hasFocus) {
                editTarget = 1
                // Focusing pre-selects the first 100 characters when the trimmed text has at least
                // 100. A 250-character quote gets 0 to 100 selected, while a 60-character one
                // keeps whatever selection the touch made.
                if (findViewById<EditText>(R.id.edtQuote).text.trim().length >= 100)
                    findViewById<EditText>(R.id.edtQuote).setSelection(0, 100)
                findViewById<EditText>(R.id.edtQuote).accessibilityDelegate = accessibilityDelegate
            }
        }

        findViewById<EditText>(R.id.edtQuote).setOnLongClickListener {
            editTouched = true
            editTarget = 1

            if (findViewById<EditText>(R.id.edtQuote).text.trim().length >= 100)
                findViewById<EditText>(R.id.edtQuote).setSelection(0, 100)
            else AppLog.logTagged("chasing", "set Selection 's text size id 0 in Daily Devotional Activity")

            findViewById<EditText>(R.id.edtQuote).accessibilityDelegate = accessibilityDelegate
            // Returning false lets the EditText continue its own long-press handling, so normal
            // text selection still starts.
            false
        }

        // Same pattern as the quote field, but editTarget 2 makes showEditNote read the reading
        // selection.
        findViewById<EditText>(R.id.edtReadForToday).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            editTouched = hasFocus
            if (hasFocus) {
                editTarget = 2

                if (findViewById<EditText>(R.id.edtReadForToday).text.trim().length >= 100)
                    findViewById<EditText>(R.id.edtReadForToday).setSelection(0, 100)
                else AppLog.logTagged("chasing", "set Selection 's text size id 0 in Daily Devotional Activity")

                findViewById<EditText>(R.id.edtReadForToday).accessibilityDelegate = accessibilityDelegate
            }
        }

        findViewById<EditText>(R.id.edtReadForToday).setOnLongClickListener {
            editTouched = true
            editTarget = 2

            if (findViewById<EditText>(R.id.edtReadForToday).text.trim().length >= 100)
                findViewById<EditText>(R.id.edtReadForToday).setSelection(0, 100)
            else AppLog.logTagged("chasing", "set Selection 's text size id 0 in Daily Devotional Activity")

            findViewById<EditText>(R.id.edtReadForToday).accessibilityDelegate = accessibilityDelegate
            false
        }

        // Same pattern again, with editTarget 3 for the prayer field.
        findViewById<EditText>(R.id.edtPrayer).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            editTouched = hasFocus
            if (hasFocus) {
                editTarget = 3
                if (findViewById<EditText>(R.id.edtPrayer).text.trim().length >= 100)
                    findViewById<EditText>(R.id.edtPrayer).setSelection(0, 100)
                else
                    AppLog.logTagged("chasing", "set Selection 's text size id 0 in Daily " +
                            "Devotional Activity")

                findViewById<EditText>(R.id.edtPrayer).accessibilityDelegate = accessibilityDelegate
            }
        }

        findViewById<EditText>(R.id.edtPrayer).setOnLongClickListener {
            editTouched = true
            editTarget = 3
            if (findViewById<EditText>(R.id.edtPrayer).text.trim().length >= 100)
                findViewById<EditText>(R.id.edtPrayer).setSelection(0, 100)
            else AppLog.logTagged("chasing", "set Selection 's text size id 0 in Daily Devotional Activity")

            findViewById<EditText>(R.id.edtPrayer).accessibilityDelegate = accessibilityDelegate
            false
        }


        /*----------------
     Note Bar on FAB click
    -----------------*/
        findViewById<FloatingActionButton>(R.id.fabDailyDevotionalDetail).setOnClickListener {

            // Target 0 makes showEditNote take the whole quote field rather than a selection.
            editTarget = 0

            // Resets the picker's selected color to the one saved for daily devotionals, so the
            // strip shows the color the next note will use.
            databaseHelper.selectColor(
                    databaseHelper.getColorForType("daily_devotional")
            )
            colorAdapter?.updateList(databaseHelper.getAllColors())

            // The click event on the FAB, routed through this delegate, opens the note panel. The
            // fields are re-enabled because onBackPressed disables them when it closes the panel.
            findViewById<FloatingActionButton>(R.id.fabDailyDevotionalDetail).accessibilityDelegate = accessibilityDelegate

            findViewById<EditText>(R.id.edtQuote).isEnabled = true
            findViewById<EditText>(R.id.edtPrayer).isEnabled = true
            findViewById<EditText>(R.id.edtReadForToday).isEnabled = true
        }

        /*--------------------------
        Show Image Dialog on Click
        ---------------------------*/
        findViewById<ImageView>(R.id.imageDailyDevotional).setOnClickListener {

            // Shows the same image in a full-screen dialog with a transparent background, inside a
            // TouchImageView. Tapping outside or on the cancel label closes it.
            val dialog = Dialog(this)
            dialog.setContentView(LayoutInflater.from(this)
                    .inflate(R.layout.dialog_dd_image, null))
            dialog.setCanceledOnTouchOutside(true)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            Glide.with(this).load(imageUrl)
                    .error(R.drawable.draw_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.draw_placeholder)
                    .into(dialog.findViewById<TouchImageView>(R.id.ivImage2))

            dialog.findViewById<TextView>(R.id.tvCancel).setOnClickListener(DialogDismissListener(dialog))

            dialog.show()
        }

        //add note
        findViewById<FloatingActionButton>(R.id.bookmarkAdd).setOnClickListener {
            AppLog.log("descript : $editTarget")
            // quote holds whatever showEditNote last captured, and a blank value, such as an empty
            // selection, blocks the request.
            if (quote.isBlank()) {
                AppHelper.showErrorSnackbar(this, findViewById(android.R.id.content),
                        getString(R.string.select_something))
            } else addNote()
        }


        //comment box click
        findViewById<CardView>(R.id.layoutComment).setOnClickListener {
            // The current comments, title and count are passed along, and the result returns under
            // request code 987 to onActivityResult.
            startActivityForResult(Intent(this, GetCommentActivity::class.java)
                    .putExtra("uniqueId", uniqueId.zeroIfNull())
                    .putExtra("commentSubTitle", title.emptyIfNull())
                    .putExtra("commentCount", commentCount)
                    .putParcelableArrayListExtra("comment_list", commentList),
                    987)
            overridePendingTransition(R.anim.slide_in, R.anim.anim_none)
        }
    }

    private fun addNote() {
        // When canAddNote is false, the already-added message is shown instead of sending
        // anything.
        if (canAddNote) {

            // The dialog is shown before the request; the callbacks in saveDevotionalNote dismiss
            // it, and so does the offline branch.
            progressDialog?.show()

            if (networkChecker!!.isConnected()) {
                saveDevotionalNote("0", "add")
            } else {
                progressDialog?.dismiss()

                AppHelper.showErrorSnackbar(this, findViewById<CoordinatorLayout>(R.id.dailyDevotionalDetailRootView),
                        getString(R.string.err_no_connection))
            }
        } else {
            AppHelper.showSuccessSnackbar(this, findViewById<CoordinatorLayout>(R.id.dailyDevotionalDetailRootView),
                    getString(R.string.already_added))
        }
    }

    /**
     * Sets the icon from the current bookmark string. With isFromMenuClick true it also sends the
     * toggle request; with false it only redraws, as in menu creation and the bookmark response.
     */
    private fun updateBookmarkIcon(item: MenuItem, isFromMenuClick: Boolean) {
        if (item.itemId == R.id.bookmark) {
            if (bookmark == "true") {
                item.icon = ContextCompat.getDrawable(this,
                        R.drawable.ic_bookmark_white_fill)

                if (isFromMenuClick) {
                    if (networkChecker?.isConnected()!!) {
                        sendBookmarkRequest(bookmarkId)
                        // bookmarked is taken from the state before the response arrives, so it is
                        // true when the tap started from a bookmarked post.
                        bookmarked = bookmark.toBoolean()
                    } else
                        AppHelper.showErrorSnackbar(this,
                                findViewById<CoordinatorLayout>(R.id.dailyDevotionalDetailRootView),
                                getString(R.string.err_no_connection)
                        )
                }
            } else {
                item.icon = ContextCompat.getDrawable(this,
                        R.drawable.ic_bookmark_border_white)

                if (isFromMenuClick) {
                    if (networkChecker?.isConnected()!!) {
                        sendBookmarkRequest("0")
                        bookmarked = bookmark.toBoolean()
                    } else
                        AppHelper.showErrorSnackbar(this,
                                findViewById<CoordinatorLayout>(R.id.dailyDevotionalDetailRootView),
                                getString(R.string.err_no_connection)
                        )
                }
            }
        }
    }

    /**
     * Fetches the comment list once, with offset and limit both "0". On success it updates the
     * total, appends the parsed comments to the just-cleared list and refreshes the preview.
     */
    fun loadComments() {
        commentList.clear()

        commentCall = CommentListRequest(
                this, "daily_devotional", commentOffset,
                commentLimit, uniqueId.zeroIfNull(), userSession?.userId.zeroIfNull(),
                object : CommentCallback {
            override fun onSuccess(code: Int, content: JsonElement?) {
                if (content != null) {
                    when (code) {
                        0 -> {
                            AppHelper.showErrorSnackbar(
                                    this@DailyDevotionalDetailActivity,
                                    findViewById(android.R.id.content),
                                    getString(R.string.err_message)
                            )
                        }
                        1 -> {
                            findViewById<FrameLayout>(R.id.layoutComment).isEnabled = true
                            // The body is read as a content object holding totalComments and
                            // commentsList; a missing or null content leaves the list empty
                            // without showing an error.
                            if (content.asJsonObject.has("content")) {
                                if (!content.asJsonObject.get("content").isJsonNull) {
                                    val mainObject = content.asJsonObject.get(
                                            "content"
                                    ).asJsonObject

                                    if (mainObject.has("totalComments") &&
                                            !mainObject.get("totalComments").isJsonNull) {
                                        // totalComments updates commentCount even when
                                        // commentsList is absent, but the preview is redrawn only
                                        // when a list arrives.
                                        commentCount = mainObject.get("totalComments").asInt.intOrZero()
                                    }

                                    if (mainObject.has("commentsList") &&
                                            !mainObject.get("commentsList").isJsonNull) {
                                        // Gson needs the type token to build CommentModel elements
                                        // rather than generic maps.
                                        val comments: ArrayList<CommentModel> = Gson().fromJson(
                                                mainObject.get("commentsList").asJsonArray,
                                                CommentListTypeToken().type
                                        )
                                        commentList.addAll(comments)
                                        commentAdapter?.replaceComments(comments)
                                        updateCommentPreview()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AppHelper.showErrorSnackbar(
                            this@DailyDevotionalDetailActivity,
                            findViewById(android.R.id.content),
                            getString(R.string.err_message)
                    )
                }
            }

            override fun onFailed(code: Int, content: JsonElement?) {
                AppHelper.showErrorSnackbar(
                        this@DailyDevotionalDetailActivity,
                        findViewById(android.R.id.content),
                        getString(R.string.err_message)
                )
            }
        }).load()
    }

    /**
     * Shows the note panel in place of the FAB and copies the text chosen for the note into quote,
     * using editTarget to pick the source field.
     */
    private fun showEditNote() {
        findViewById<FrameLayout>(R.id.layoutEditNote).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabDailyDevotionalDetail).visibility = View.GONE

        when (editTarget) {
            0 -> quote = findViewById<EditText>(R.id.edtQuote).text.toString()
            1 -> {
                val text = findViewById<EditText>(R.id.edtQuote).text.toString()
                val start = findViewById<EditText>(R.id.edtQuote).selectionStart
                val end = findViewById<EditText>(R.id.edtQuote).selectionEnd
                // The selection start may lie after its end when text was selected backwards, so
                // the smaller index begins the substring: start 40 and end 12 give the characters
                // 12 to 39.
                quote = text.substring(minOf(start, end), maxOf(start, end))
            }
            2 -> {
                val text = findViewById<EditText>(R.id.edtReadForToday).text.toString()
                val start = findViewById<EditText>(R.id.edtReadForToday).selectionStart
                val end = findViewById<EditText>(R.id.edtReadForToday).selectionEnd
                quote = text.substring(minOf(start, end), maxOf(start, end))
            }
            3 -> {
                val text = findViewById<EditText>(R.id.edtPrayer).text.toString().trim()
                val start = findViewById<EditText>(R.id.edtPrayer).selectionStart
                val end = findViewById<EditText>(R.id.edtPrayer).selectionEnd
                quote = text.substring(minOf(start, end), maxOf(start, end))
            }
        }

        // After 200 ms, if no field has focus (the FAB path), the quote field is focused. It is
        // fully selected when it has at least 100 trimmed characters, and its whole text becomes
        // the note.
        Handler().postDelayed({

            if (!editTouched) {
                findViewById<EditText>(R.id.edtQuote).requestFocus()
                if (findViewById<EditText>(R.id.edtQuote).text.trim().length >= 100)
                    findViewById<EditText>(R.id.edtQuote).setSelection(0, findViewById<EditText>(R.id.edtQuote).length())
                else AppLog.logTagged("chasing", "set Selection 's text size id 0 in Daily Devotional Activity")

                quote = findViewById<EditText>(R.id.edtQuote).text.toString()
            }
        }, 200)

        // The strip scrolls to the selected color after a 300 ms delay, and any failure while
        // scrolling is ignored.
        Handler().postDelayed({
            try {
                findViewById<RecyclerView>(R.id.rvColor).scrollToPosition(
                        databaseHelper.getSelectedColorIndex()
                )
            } catch (e: Exception) {
            }
        }, 300)
    }

    /**
     * Passed to CommentListRequest as strings, and neither value changes anywhere in this screen.
     */
    private var commentLimit: String = "0"
    private var commentOffset = "0"
    /**
     * Both pending calls are kept so onDestroy can cancel them.
     */
    private var commentCall: Call<JsonElement>? = null
    private var bookmarkCall: Call<JsonElement>? = null
    /**
     * Shown by addNote and dismissed in the saveDevotionalNote callbacks or in addNote's offline
     * branch.
     */
    var progressDialog: LoadingDialog?=null
    private lateinit var databaseHelper: ChasingSacredDatabase
    /**
     * Set only when the screen was opened with a parcelled model. The bookmark response and
     * onBackPressed update it before it is returned to the caller.
     */
    private var dailyDevotional: DailyDevotional? = null
    private var networkChecker: NetworkChecker?=null
    private var userSession: AppPreferences?=null
}
