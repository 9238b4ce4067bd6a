/*
 * Shows one chapter's text in a text field with up to five overview thumbnails, lets the user
 * bookmark the chapter from the toolbar menu, and lets them save a selected passage as a colored
 * note. onCreate loads the colors from ChasingSacredDatabase, then initData fills the title, text
 * and bookmark fields from one of three intent shapes, and setupToolbar puts the text into the
 * field. setupListeners runs after initData because the thumbnail handlers read the parsed model.
 * Selecting text or tapping the edit button reaches a shared accessibility delegate, which opens
 * the note panel and stores the selection in description for the add button to send. Bookmark
 * replies update this screen's fields and the matching entries in ChasingSacred.masterModel, and
 * leaving the screen returns the chapter data as the activity result.
 */
package com.evmedor.sacred.screen

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import coil.load

import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.ColorPickerAdapter
import com.evmedor.sacred.model.ChapterOverview
import com.evmedor.sacred.model.ChapterOverviewImages
import com.evmedor.sacred.model.Color
import com.evmedor.sacred.service.NotificationReceiver
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement

import app.ui.dialog.LoadingDialog
import app.network.request.BookmarkRequest
import app.network.request.CommentCallback
import app.network.request.ManageNoteRequest
import app.database.ChasingSacredDatabase
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull

import kotlinx.android.synthetic.main.activity_chapter_detail.*

import java.util.ArrayList

import retrofit2.Call

/**
 * Also serves as the color list's click listener, so a tapped color arrives in onColorSelect with
 * its adapter position.
 */
class ChapterDetailActivity : AppCompatActivity(), ColorPickerAdapter.ColorClickListener {

    /**
     * Created in initData, so addNote's non-null assertion holds only after onCreate has run.
     */
    private var connectionChecker: NetworkChecker? = null
    private var session: AppPreferences? = null
    /**
     * Holds only the most recent bookmark or note call, so that onDestroy can cancel it. Starting
     * a new call replaces the reference without cancelling the earlier one.
     */
    private var request: Call<JsonElement>? = null
    /**
     * Shown while a note is being saved and dismissed in every reply path of requestSaveNote.
     */
    private var loader: LoadingDialog? = null
    /**
     * Stays null unless the launching intent carried a "model" extra. The thumbnail handlers and
     * the bookmark reply only touch it when it is set.
     */
    private var chapterOverview: ChapterOverview? = null
    private lateinit var notificationReceiver: NotificationReceiver
    /**
     * Set only after the first menu tap. The bookmark reply asserts it is non-null when it
     * refreshes the icon.
     */
    private var bookmarkMenuItem: MenuItem? = null
    /**
     * Takes bookmark.toBoolean() when a toggle is sent, not when the reply arrives, so it holds
     * the state before the toggle. Only the exact text "true", in any letter case, gives true.
     * onBackPressed returns the "position" extra only when it is true.
     */
    private var isBookmarked = false
    private lateinit var databaseHelper: ChasingSacredDatabase
    private var colorAdapter: ColorPickerAdapter? = null
    /**
     * True while the content field has focus, or after a long press. It stops showEditNote's
     * delayed select-all from overriding a selection the user is making.
     */
    private var editFocused = false

    /**
     * The six text fields below start empty and are filled by initData. title, description,
     * bookmark and bookmarkId change later through note selection and bookmark replies.
     */
    private var title: String = ""
    private var description: String = ""
    /**
     * Sent back to the server when removing a bookmark. A reply without a "bookmarkId" key resets
     * it to "0".
     */
    private var bookmarkId: String = ""
    private var uniqueId: String = ""
    /**
     * Compared against "true" to choose the bookmark icon and which id the toggle sends.
     */
    private var bookmark: String = ""
    private var position: String = ""

    init {
        // instance is created but not kept
        com.google.gson.Gson()
    }

    /**
     * Checked by addNote. Nothing shown in this class sets it to false.
     */
    private var canAddNote = true
    private var colors = arrayListOf<Color>()

    private lateinit var firebaseAnalyticsHelper: AnalyticsTracker

    /**
     * Order matters here. The color adapter must exist before any note panel opens, initData must
     * fill the fields before setupToolbar writes the text, and setupListeners needs
     * chapterOverview from initData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
           super.onCreate(savedInstanceState)
           AppHelper.utils.setImmersiveMode(this)
           setContentView(R.layout.activity_chapter_detail)

           databaseHelper = ChasingSacredDatabase(this)
           // Colors come from the local database rather than from the intent. onColorSelect
           // indexes into this same list by adapter position.
           colors = databaseHelper.getAllColors()

           rvColor.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
           colorAdapter = ColorPickerAdapter(this, colors, this)
           rvColor.adapter = colorAdapter

           // True only below Lollipop. On Lollipop and newer, focusing the field does not open the
           // soft keyboard, so the user can select text without typing.
           edtChapterContent.showSoftInputOnFocus = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
           initData()
           setupListeners()
       }

       /**
        * Wires the ways the note panel can be opened (focus, long press, edit button), the add
        * button, and the five thumbnail taps.
        */
       private fun setupListeners() {
           edtChapterContent.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->

               editFocused = hasFocus
               // Installing the delegate here means later selection-change events from this field
               // go to showEditNote.
               if (hasFocus) {
                   // This preselects the first 100 characters of the content (all of a shorter
                   // one) when the field gains focus.
                   edtChapterContent.setSelection(0, minOf(100, edtChapterContent.length()))
                   edtChapterContent.accessibilityDelegate = accessibilityDelegate
               }
           }

           // Does the same as gaining focus, but also marks the field as focused. Returning false
           // lets the field's own long-press handling continue, so text selection still works.
           edtChapterContent.setOnLongClickListener {
               editFocused = true
               edtChapterContent.setSelection(0, minOf(100, edtChapterContent.length()))
               edtChapterContent.accessibilityDelegate = accessibilityDelegate
               false
           }

           // Resets the selected color to the one saved for type "chapter" and refreshes the list.
           // It then enables the field so a selection can be made, and puts the delegate on the
           // button so its click events also open the panel.
           fabChapterContentEdit.setOnClickListener {
               databaseHelper.selectColor(databaseHelper.getColorForType("chapter"))
               colorAdapter?.updateList(databaseHelper.getAllColors())
               fabChapterContentEdit.accessibilityDelegate = accessibilityDelegate
               edtChapterContent.isEnabled = true
           }

           // description holds the text chosen in showEditNote. A blank value, such as an empty
           // selection, shows an error instead of sending anything.
           addBtn.setOnClickListener {
               if (description.isBlank()) {
                   AppHelper.utils.showErrorSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, getString(R.string.select_something))
               } else {
                   addNote()
               }
           }

           // Thumbnail handlers exist only for a model that has images. The "fromBookmark" and
           // plain-extra launches never get them.
           if (chapterOverview != null) {
               if (!chapterOverview!!.chapterOverviewImagesList.isNullOrEmpty()) {
                   // Each thumbnail opens the pager on the whole image list at its own image.
                   ivOverviewImg1.setOnClickListener { startActivity(Intent(this, MediaActivity::class.java).putExtra("position", 0).putParcelableArrayListExtra("imageList", chapterOverview!!.chapterOverviewImagesList)) }

                   ivOverviewImg2.setOnClickListener { startActivity(Intent(this, MediaActivity::class.java).putExtra("position", 1).putParcelableArrayListExtra("imageList", chapterOverview!!.chapterOverviewImagesList)) }

                   ivOverviewImg3.setOnClickListener { startActivity(Intent(this, MediaActivity::class.java).putExtra("position", 2).putParcelableArrayListExtra("imageList", chapterOverview!!.chapterOverviewImagesList)) }

                   ivOverviewImg4.setOnClickListener { startActivity(Intent(this, MediaActivity::class.java).putExtra("position", 3).putParcelableArrayListExtra("imageList", chapterOverview!!.chapterOverviewImagesList)) }

                   ivOverviewImg5.setOnClickListener { startActivity(Intent(this, MediaActivity::class.java).putExtra("position", 4).putParcelableArrayListExtra("imageList", chapterOverview!!.chapterOverviewImagesList)) }
               } else {
                   AppLog.debug("$this", "empty chapterOverviewImagesList")
               }
           } else {
               AppLog.debug("$this", "empty chapterOverview model from intent")
           }
       }

       /**
        * The note is always sent as a new note ("0" id, "add" action). The loader is dismissed
        * here only when offline; otherwise requestSaveNote's reply dismisses it.
        */
       private fun addNote(selectedTxt: String = description) {
           if (canAddNote) {
               loader?.show()
               if (connectionChecker!!.isConnected()) {
                   requestSaveNote("0", "add", selectedTxt)
               } else {
                   loader?.dismiss()
                   AppHelper.utils.showErrorSnackbar(this, chapterOverviewDetailRootView, getString(R.string.err_no_connection))
               }
           } else {
               AppHelper.utils.showSuccessSnackbar(this, chapterOverviewDetailRootView, getString(R.string.already_added))
           }
       }

       /**
        * Pressing back or tapping the toolbar's navigation icon first closes an open note panel.
        * Only a second press, with the panel hidden, sets the result and finishes.
        */
       override fun onBackPressed() {
           if (layoutEditNote.visibility == View.VISIBLE) {
               /*Add Color Layout*/
               // Without the delegate, the selection that disabling the field moves (at once, and
               // again from showEditNote's delayed select-all) no longer reopens the panel.
               edtChapterContent.accessibilityDelegate = null
               layoutEditNote.visibility = View.GONE
               fabChapterContentEdit.visibility = View.VISIBLE
               edtChapterContent.isEnabled = false
               // Disabling the field here means the user must tap the edit button again before
               // selecting more text.
               AppLog.info("jdoe", "1st if ")
           } else {
               // Stays empty unless a bookmark toggle was sent while the chapter was bookmarked. A
               // missing extra still yields the text "null", because a null String's toString()
               // gives "null".
               var positon = ""
               if (isBookmarked && intent.hasExtra("position")) {
                   AppLog.info("jdoe", "1st if ")
                   positon = intent.getStringExtra("position").toString()
               }

               // The result reuses the launching intent, adding "data", "position", "bookmark" and
               // "bookmarkId"; callers without a "model" extra get "position" only.
               if (intent.hasExtra("model")) {
                   // Reads the model again from the launching intent and copies its fields back
                   // into this screen's fields before returning it as "data". For "bookmark", the
                   // result carries whatever value this read yields.
                   chapterOverview = intent.getParcelableExtra<ChapterOverview>("model")
                   // Each assertion throws if the parceled model lacks that field.
                   title = chapterOverview?.title!!
                   description = chapterOverview?.description!!
                   bookmarkId = chapterOverview?.bookmarkId!!
                   bookmark = chapterOverview?.bookmark!!
                   uniqueId = chapterOverview?.id!!
                   AppLog.debug("jdoe", "titile:$title" + "des:$description" + "bookmarkID:$bookmarkId" + "bookmarkStatus:$bookmark" + "uniqueId$uniqueId")
                   intent.putExtra("data", chapterOverview).putExtra("position", positon)
                       .putExtra("bookmark", bookmark).putExtra("bookmarkId", chapterOverview?.bookmarkId)
                   AppLog.debug("jdoe", "$positon")
                   AppLog.debug("jdoe", "titile:$title" + "des:$description" + "bookmarkID:$bookmarkId" + "bookmarkStatus:$bookmark" + "uniqueId$uniqueId")

                   setResult(RESULT_OK, intent)
               } else {
                   // Launches without a model (from a bookmark or from plain extras) return the
                   // original extras plus "position".
                   setResult(RESULT_OK, intent.putExtra("position", positon))
               }
               finish()
           }
       }


       /**
        * Marks the tapped color as selected and saves it as the "chapter" color, which
        * requestSaveNote sends with the next note. It then scrolls the list to the index the
        * database reports as selected.
        */
       override fun onColorSelect(position: Int) {

           // A color entry with a null value is stored as an empty string.
           databaseHelper.selectColor(emptyIfNull(colors[position].color))
           colorAdapter?.updateList(databaseHelper.getAllColors())

           databaseHelper.saveColorPref("chapter", databaseHelper.getSelectedColor())
           rvColor.scrollToPosition(databaseHelper.getSelectedColorIndex())
       }

       /**
        * Assumes the bookmark item is the first in menu_bookmark. Passing false only sets the icon
        * for the current state and sends nothing.
        */
       override fun onCreateOptionsMenu(menu: Menu?): Boolean {
           menuInflater.inflate(R.menu.menu_bookmark, menu)
           val menuItem = menu!!.getItem(0)
           updateBookmarkIcon(menuItem, false)
           return true
       }

       /**
        * Any exception from unregistering is swallowed. An example is an unregistered receiver, or
        * an uninitialized lateinit field if onCreate failed before initData.
        */
       override fun onDestroy() {
           try {
               unregisterReceiver(notificationReceiver)
           } catch (e: Exception) {
           }
           request?.cancel()
           super.onDestroy()
       }

       /**
        * Returns true for every item, so no item reaches the superclass handler. The item is
        * stored after the toggle starts, and the bookmark reply reads it from the stored field.
        */
       override fun onOptionsItemSelected(item: MenuItem): Boolean {
           if (item.itemId == R.id.bookmark) {
               updateBookmarkIcon(item, true)
               bookmarkMenuItem = item
           }
           return true
       }

       /**
        * The icon follows the current bookmark value. With requestChange the tap becomes a server
        * toggle, but the fields change only when the reply arrives in requestBookmark.
        */
       private fun updateBookmarkIcon(item: MenuItem, requestChange: Boolean) {
           if (item.itemId == R.id.bookmark) {
               if (bookmark == "true") {
                   /*Set Filled Bookmark Icon*/
                   item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_black_fill))

                   // When already bookmarked, the existing id is sent. For example, bookmarkId
                   // "42" sends "42", and a reply without "bookmarkId" then clears it to "0".
                   if (requestChange) {
                       // Throws if connectionChecker is null, which cannot happen once initData
                       // has run.
                       if (connectionChecker?.isConnected()!!) {
                           requestBookmark(bookmarkId)
                           isBookmarked = bookmark.toBoolean()
                       } else {
                           AppHelper.utils.showErrorSnackbar(this, chapterOverviewDetailRootView, getString(R.string.err_no_connection))
                       }
                   }

               } else {
                   /*Set UnFilled Bookmark Icon*/
                   item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_black_border))

                   if (requestChange) {
                       if (connectionChecker?.isConnected()!!) {
                           // When not bookmarked, "0" is sent. A reply carrying a "bookmarkId" key
                           // then marks the chapter as bookmarked with that id.
                           requestBookmark("0")
                           isBookmarked = bookmark.toBoolean()
                       } else {
                           AppHelper.utils.showErrorSnackbar(this, chapterOverviewDetailRootView, getString(R.string.err_no_connection))
                       }
                   }
               }
           }
       }

       /**
        * Runs from the accessibility delegate on every selection change or click, so it can run
        * many times while the user drags a selection. Each run overwrites description.
        */
       private fun showEditNote() {
           layoutEditNote.visibility = View.VISIBLE
           fabChapterContentEdit.visibility = View.GONE

           // A selection made backwards has its start after its end, so the two are ordered first.
           val selectedTxt = edtChapterContent.text.toString().substring(minOf(edtChapterContent.selectionStart, edtChapterContent.selectionEnd), maxOf(edtChapterContent.selectionStart, edtChapterContent.selectionEnd))
           // description is what the add button saves as the note text.
           description = selectedTxt

           // After 200 ms, if the field still lacks focus (for example, the panel was opened by
           // tapping the edit button), the whole text is selected and becomes description. A field
           // that already has focus keeps the user's selection.
           Handler().postDelayed({
               if (!editFocused) {
                   edtChapterContent.requestFocus()
                   edtChapterContent.setSelection(0, edtChapterContent.length())
                   // The select-all just above makes start 0 and end the full length, so this
                   // substring needs no reordering.
                   description = edtChapterContent.text.toString().substring(edtChapterContent.selectionStart, edtChapterContent.selectionEnd)
               }
           }, 200)

           // Scrolls the color list to the selected color once the panel has had time to lay out.
           // Any failure is ignored.
           Handler().postDelayed({
               try {
                   rvColor.scrollToPosition(databaseHelper.getSelectedColorIndex())
               } catch (e: Exception) {
               }
           }, 300)
       }

       /**
        * Fills this screen's fields from one of three intent shapes, checked in order. These are a
        * parceled "model", a "fromBookmark" set of strings, and plain string extras. It then
        * registers the receiver and sets up the toolbar.
        */
       private fun initData() {
           connectionChecker = NetworkChecker(this)
           session = AppPreferences(this)
           loader = LoadingDialog(this)
           firebaseAnalyticsHelper = AnalyticsTracker(FirebaseAnalytics.getInstance(this), session!!)

           val notificationFilter = IntentFilter("Notification")
           notificationReceiver = NotificationReceiver(this)
           // Registered for the "Notification" action and unregistered in onDestroy.
           registerReceiver(notificationReceiver, notificationFilter)

           if (intent.hasExtra("model")) {
               // Each field assertion below throws if the model lacks it. The "position" extra
               // becomes the text "null" when absent.
               chapterOverview = intent.getParcelableExtra<ChapterOverview>("model")
               title = chapterOverview?.title!!
               description = chapterOverview?.description!!
               bookmarkId = chapterOverview?.bookmarkId!!
               bookmark = chapterOverview?.bookmark!!
               uniqueId = chapterOverview?.id!!
               position = intent.getStringExtra("position").toString()
               AppLog.log(bookmark)
               // Thumbnails load only when the model has images. Otherwise they keep their layout
               // visibility.
               if (!chapterOverview!!.chapterOverviewImagesList.isNullOrEmpty()) {
                   loadOverviewImages(chapterOverview!!.chapterOverviewImagesList)
               } else {
                   AppLog.warn("ChapterDetailActivity", "empty page")
               }
           } else if (intent.hasExtra("fromBookmark")) {
               title = intent.getStringExtra("title")!!
               description = intent.getStringExtra("desc")!!
               bookmarkId = intent.getStringExtra("bookmarkId")!!
               bookmark = intent.getStringExtra("bookmark")!!
               uniqueId = intent.getStringExtra("uniqueId")!!
               position = intent.getStringExtra("position")!!
           } else {
               // On this path, missing extras become empty strings.
               title = emptyIfNull(intent.getStringExtra("title"))
               description = emptyIfNull(intent.getStringExtra("description"))
               uniqueId = emptyIfNull(intent.getStringExtra("uniqueId"))
               bookmarkId = emptyIfNull(intent.getStringExtra("bookmarkId"))
               bookmark = emptyIfNull(intent.getStringExtra("bookmark"))

               // A blank bookmarkId means the launch came from a notification. Only the first
               // entry of the shared notification list is checked, and its bookmark data is used
               // only if its uniqueId matches this chapter.
               if (bookmarkId.isBlank()) {
                   /*Comming from Notification*/
                   if (ChasingSacred.masterModel.notificationList.size > 0) {
                       if (ChasingSacred.masterModel.notificationList.size > 0) {
                           if (uniqueId == ChasingSacred.masterModel.notificationList[0].uniqueId) {
                               bookmarkId = emptyIfNull(ChasingSacred.masterModel.notificationList[0].notificationData?.bookmarkId)
                               bookmark = emptyIfNull(ChasingSacred.masterModel.notificationList[0].notificationData?.bookmark)
                           }
                       }
                   }
               }
           }

           // Both ids are needed to mark the notification read. The type "chapterNotification" and
           // the value 1 are passed as they stand.
           if (intent.hasExtra("notificationId") && intent.hasExtra("uniqueId"))
               AppHelper.utils.markNotificationRead(
                   this,
                   emptyIfNull(session!!.userId),
                   emptyIfNull(intent.getStringExtra("notificationId")),
                   "chapterNotification",
                   emptyIfNull(intent.getStringExtra("uniqueId")),
                   1
               )

           setupToolbar()
       }

       /**
        * Sends a bookmark toggle for this chapter's uniqueId with type "chapter". The server reply
        * decides the new state: the presence of a "bookmarkId" key means added, and its absence
        * means removed.
        */
       private fun requestBookmark(id: String) {
           request = BookmarkRequest(this, session?.userId!!, id, "chapter", uniqueId, object : CommentCallback {
               override fun onSuccess(status: Int, responseModel: JsonElement?) {
                   // A null body does nothing. Status 0 shows the server's message. Statuses other
                   // than 0 and 1 are ignored.
                   responseModel?.let { response ->
                       when (status) {

                           0 -> {
                               /*Failed*/
                               AppHelper.utils.showErrorSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, response.asJsonObject.get("message").asString)
                           }

                           1 -> {
                               if (response.asJsonObject.has("bookmarkId")) {
                                   // Updates both the model, which onBackPressed may return, and
                                   // this screen's own fields.
                                   chapterOverview?.bookmarkId = response.asJsonObject.get("bookmarkId").asString
                                   chapterOverview?.bookmark = "true"
                                   bookmarkId = response.asJsonObject.get("bookmarkId").asString
                                   bookmark = "true"

                                   // Also updates the first chapter in the shared list with this
                                   // uniqueId, so other screens that read
                                   // ChasingSacred.masterModel see the new state.
                                   if (ChasingSacred.masterModel.chapterOverviewArrayList.size > 0) {
                                       for (i in 0 until ChasingSacred.masterModel.chapterOverviewArrayList.size) {
                                           if (uniqueId == ChasingSacred.masterModel.chapterOverviewArrayList[i].id) {
                                               ChasingSacred.masterModel.chapterOverviewArrayList[i].bookmarkId = bookmarkId
                                               ChasingSacred.masterModel.chapterOverviewArrayList[i].bookmark = bookmark
                                               break
                                           }
                                       }
                                   }

                                   // Updates the first matching notification's data in the same
                                   // way, which is where initData looks for the bookmark state on
                                   // a notification launch.
                                   if (ChasingSacred.masterModel.notificationList.size > 0) {
                                       for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                           if (uniqueId == ChasingSacred.masterModel.notificationList[i].uniqueId) {
                                               ChasingSacred.masterModel.notificationList[i].notificationData?.bookmarkId = bookmarkId
                                               ChasingSacred.masterModel.notificationList[i].notificationData?.bookmark = bookmark
                                               break
                                           }
                                       }
                                   }

                               } else {
                                   // The cleared state uses id "0", the same id updateBookmarkIcon
                                   // sends when adding.
                                   chapterOverview?.bookmarkId = "0"
                                   chapterOverview?.bookmark = "false"
                                   bookmarkId = "0"
                                   bookmark = "false"

                                   if (ChasingSacred.masterModel.chapterOverviewArrayList.size > 0) {
                                       for (i in 0 until ChasingSacred.masterModel.chapterOverviewArrayList.size) {
                                           if (uniqueId == ChasingSacred.masterModel.chapterOverviewArrayList[i].id) {
                                               ChasingSacred.masterModel.chapterOverviewArrayList[i].bookmarkId = bookmarkId
                                               ChasingSacred.masterModel.chapterOverviewArrayList[i].bookmark = bookmark
                                               break
                                           }
                                       }
                                   }

                                   if (ChasingSacred.masterModel.notificationList.size > 0) {
                                       for (i in 0 until ChasingSacred.masterModel.notificationList.size) {
                                           if (uniqueId == ChasingSacred.masterModel.notificationList[i].uniqueId) {
                                               ChasingSacred.masterModel.notificationList[i].notificationData?.bookmarkId = bookmarkId
                                               ChasingSacred.masterModel.notificationList[i].notificationData?.bookmark = bookmark
                                               break
                                           }
                                       }
                                   }
                               }

                               // false only redraws the icon from the new bookmark value. Passing
                               // true here would send another toggle.
                               updateBookmarkIcon(bookmarkMenuItem!!, false)
                               AppHelper.utils.showSuccessSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, response.asJsonObject.get("message").asString)
                           }
                       }

                   }
               }

               // Any transport or HTTP failure shows the generic error message, whatever the
               // status.
               override fun onFailed(status: Int, error: JsonElement?) {
                   AppHelper.utils.showErrorSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, getString(R.string.err_message))
               }
           }).enqueue()
       }

       /**
        * Sends the note with this chapter's title, type "chapter", and the color currently saved
        * for "chapter" in the database. The selected text is passed in, not read from description
        * here.
        */
       private fun requestSaveNote(noteId: String, action: String, selectedTxt: String) {
           AppLog.log("New Color : " + databaseHelper.getColorForType("chapter"))
           request = ManageNoteRequest(this, session?.userId!!, noteId, action, title, "chapter", databaseHelper.getColorForType("chapter"), selectedTxt, object : CommentCallback {
               override fun onSuccess(status: Int, responseModel: JsonElement?) {
                   responseModel?.let { response ->
                       when (status) {

                           0 -> {
                               /*Failed*/
                               loader?.dismiss()
                               // The server's message is shown through the loader's dismiss
                               // callback rather than directly.
                               loader?.setOnDismissCallback {
                                   AppHelper.utils.showErrorSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, response.asJsonObject.get("message").asString)
                               }
                           }

                           1 -> {
                               loader?.dismiss()
                               loader?.setOnDismissCallback {
                                   AppHelper.utils.showSuccessSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, response.asJsonObject.get("message").asString)
                               }
                           }
                           else -> {}
                       }
                   }
               }

               // The failure path also goes through the loader's dismiss callback, showing the
               // generic error message.
               override fun onFailed(status: Int, error: JsonElement?) {
                   loader?.dismiss()
                   loader?.setOnDismissCallback {
                       AppHelper.utils.showErrorSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, getString(R.string.err_message))
                   }
               }
           }).enqueue()
       }

       /**
        * Shows one thumbnail per image, up to five, from each image's thumbImage, with a
        * placeholder while loading. The size switch sits inside the per-image loop, so it runs
        * again for each image that has both a thumb and a big image.
        */
       private fun loadOverviewImages(chapterOverviewImagesList: ArrayList<ChapterOverviewImages>) {
           for (overviewImages in chapterOverviewImagesList) {
               // An image missing either URL skips the loading and shows an error snackbar. Each
               // such image shows its own snackbar.
               if (overviewImages.thumbImage != null && overviewImages.bigImage != null) {
                   when (chapterOverviewImagesList.size) {
                       1 -> {
                           ivOverviewImg1.load(chapterOverviewImagesList[0].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg1.visibility = View.VISIBLE
                       }

                       2 -> {
                           ivOverviewImg1.load(chapterOverviewImagesList[0].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg2.load(chapterOverviewImagesList[1].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }

                           ivOverviewImg1.visibility = View.VISIBLE
                           ivOverviewImg2.visibility = View.VISIBLE
                       }

                       3 -> {
                           ivOverviewImg1.load(chapterOverviewImagesList[0].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg2.load(chapterOverviewImagesList[1].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg3.load(chapterOverviewImagesList[2].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }

                           ivOverviewImg1.visibility = View.VISIBLE
                           ivOverviewImg2.visibility = View.VISIBLE
                           ivOverviewImg3.visibility = View.VISIBLE
                       }

                       4 -> {
                           ivOverviewImg1.load(chapterOverviewImagesList[0].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg2.load(chapterOverviewImagesList[1].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg3.load(chapterOverviewImagesList[2].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg4.load(chapterOverviewImagesList[3].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }

                           ivOverviewImg1.visibility = View.VISIBLE
                           ivOverviewImg2.visibility = View.VISIBLE
                           ivOverviewImg3.visibility = View.VISIBLE
                           ivOverviewImg4.visibility = View.VISIBLE
                       }

                       5 -> {
                           ivOverviewImg1.load(chapterOverviewImagesList[0].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg2.load(chapterOverviewImagesList[1].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg3.load(chapterOverviewImagesList[2].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg4.load(chapterOverviewImagesList[3].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                           ivOverviewImg5.load(chapterOverviewImagesList[4].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }

                           ivOverviewImg1.visibility = View.VISIBLE
                           ivOverviewImg2.visibility = View.VISIBLE
                           ivOverviewImg3.visibility = View.VISIBLE
                           ivOverviewImg4.visibility = View.VISIBLE
                           ivOverviewImg5.visibility = View.VISIBLE
                       }

                       else -> {

                           // Reached only for six or more images, since the loop never runs on an
                           // empty list. The first five are shown and the count label is set. For
                           // example, eight images give "+3".
                           if (chapterOverviewImagesList.size >= 5) {
                               ivOverviewImg1.load(chapterOverviewImagesList[0].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                               ivOverviewImg2.load(chapterOverviewImagesList[1].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                               ivOverviewImg3.load(chapterOverviewImagesList[2].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                               ivOverviewImg4.load(chapterOverviewImagesList[3].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                               ivOverviewImg5.load(chapterOverviewImagesList[4].thumbImage) { listener(); placeholder(R.drawable.ic_placeholder_image) }
                               tvChapterOverView.text = "+" + (chapterOverviewImagesList.size - 5)

                               ivOverviewImg1.visibility = View.VISIBLE
                               ivOverviewImg2.visibility = View.VISIBLE
                               ivOverviewImg3.visibility = View.VISIBLE
                               ivOverviewImg4.visibility = View.VISIBLE
                               ivOverviewImg5.visibility = View.VISIBLE
                               tvChapterOverView.visibility = View.GONE
                           } else {
                               ivOverviewImg1.visibility = View.GONE
                               ivOverviewImg2.visibility = View.GONE
                               ivOverviewImg3.visibility = View.GONE
                               ivOverviewImg4.visibility = View.GONE
                               ivOverviewImg5.visibility = View.GONE
                               tvChapterOverView.visibility = View.GONE
                           }
                       }
                   }
               } else {
                   // Shown once for each image that lacks a thumbImage or a bigImage.
                   AppHelper.utils.showErrorSnackbar(this@ChapterDetailActivity, chapterOverviewDetailRootView, getString(R.string.err_message))
               }
           }
       }

       /**
        * Must run after initData, because it uses title for the toolbar and analytics and writes
        * description into the content field.
        */
       private fun setupToolbar() {
           val toolbar = findViewById<Toolbar>(R.id.toolbar)
           setSupportActionBar(toolbar)
           val actionBar = supportActionBar
           supportActionBar?.title = title
           actionBar?.setDisplayHomeAsUpEnabled(true)
           actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
           // Routes the toolbar's back arrow through onBackPressed, so it also closes an open note
           // panel before finishing.
           toolbar.setNavigationOnClickListener {
               onBackPressed()
           }
           toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)

           // Sets the full chapter text, which is also description until a selection replaces it.
           edtChapterContent.setText(description)
           firebaseAnalyticsHelper.logEvent("Android_Chasing_Detail_Screens", "Book Overview", title)

       }

       /**
        * Shared by the content field and the edit button. Only text-selection-change and click
        * events open the note panel, after the default handling has run. Exceptions from
        * showEditNote are swallowed, such as a substring on a selection of -1 when the field has
        * no cursor.
        */
       private val accessibilityDelegate: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
           override fun sendAccessibilityEvent(host: View, eventType: Int) {
               super.sendAccessibilityEvent(host, eventType)
               if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                   try {
                       showEditNote()
                   } catch (e: Exception) {
                   }
               }
           }
       }

}
