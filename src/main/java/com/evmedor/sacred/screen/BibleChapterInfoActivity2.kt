/*
 * Shows every chapter of one book of the NET Bible as swipeable pages, and lets the user bookmark
 * a chapter or save chosen verses as a note. initialize reads the book from the intent and starts
 * fetchChapterInfo. That request fills the shared ChasingSacred.book.chapterDetailList.
 * fetchVerses then loads every verse of the book in one request, attachVerses splits them by
 * chapter, and loadChapterPages adds fragments in batches of 50. Edit mode copies the current
 * chapter's verses into the local database, where selection flags and colours live, and saveNote
 * sends the selected text. The result goes back to the caller in onBackPressed.
 */
package com.evmedor.sacred.screen

import android.app.Dialog
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.ColorPickerAdapter
import com.evmedor.sacred.adapter.bible.BibleChapterVerseAdapter
import com.evmedor.sacred.adapter.bible.BibleAdapter
import app.network.request.BiblePassageRequest
import app.network.request.BookmarkRequest
import app.network.request.ChapterSyncRequest
import app.network.request.CommentCallback
import app.network.request.ManageNoteRequest
import app.network.request.ResponseListener
import app.database.ChasingSacredDatabase
import app.bible.ui.BibleVerseFragment
import com.evmedor.sacred.model.Color
import com.evmedor.sacred.model.bible.ChapterDetail
import com.evmedor.sacred.model.bible.VerseFromNetBible
import com.evmedor.sacred.service.NotificationReceiver
import app.facebook.auth.AppHelper
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.NetworkChecker
import app.facebook.auth.AppPreferences
import app.facebook.auth.digitsToWords
import app.facebook.auth.emptyIfNull
import app.facebook.auth.makeLog
import app.facebook.auth.zeroIfNull
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback

import retrofit2.Call

/**
 * Receives onChecked from the verse list in edit mode and onColorSelect from the colour strip.
 * Most state lives in the global ChasingSacred.book, which other screens share, so the chapter
 * list is cleared in onCreate before loading.
 */
class BibleChapterInfoActivity2 : AppCompatActivity(), BibleChapterVerseAdapter.OnDataClick,
    ColorPickerAdapter.ColorClickListener {

    private lateinit var loader: LoadingDialog
    private lateinit var databaseHelper: ChasingSacredDatabase
    private lateinit var networkManager: NetworkChecker
    private lateinit var sessionManager: AppPreferences
    /**
     * Holds the chapter sync, verse, and bookmark requests in turn, so onDestroy can cancel only
     * the latest of them.
     */
    private var chapterInfoCall: Call<JsonElement>? = null
    private var noteCall: Call<JsonElement>? = null
    /**
     * Index of the page on screen in chapterDetailList. The pager listener updates it, and
     * bookmark, edit, and note code read it.
     */
    private var chapterIndex: Int = 0
    private var bookId: Int = 0
    private var chapterId: Int = 0
    /**
     * Set after a bookmark tap so a later bookmark reply can redraw that item's icon.
     */
    private var bookmarkMenuItem: MenuItem? = null
    private var optionsMenu: Menu? = null
    private lateinit var viewPagerFragmentAdapter: BibleAdapter
    private var colorPickerAdapter: ColorPickerAdapter? = null
    private var verseAdapter: BibleChapterVerseAdapter? = null
    private var noteDialog: Dialog? = null
    private lateinit var firebaseAnalyticsHelper: AnalyticsTracker
    /**
     * Collects the bookmarkId from each successful toggle, including "0" after a removal, and is
     * returned to the caller on exit.
     */
    private var bookmarkIds = arrayListOf<String>()
    private var bookName = ""
    /**
     * Loaded in initialize and reloaded in setupColorPicker. onColorSelect indexes into it, so it
     * must match the list the colour adapter shows.
     */
    private var colors = arrayListOf<Color>()
    private lateinit var notificationReceiver: NotificationReceiver
    private var pendingIds = arrayListOf<String>()

    /**
     * In edit mode, back only clears the verse selections and returns to the pager. Otherwise it
     * finishes with the chapter detail, the collected bookmark ids, and a flag that is true when
     * any bookmark changed.
     */
    override fun onBackPressed() {
        // Edit mode is detected only by the visibility of the verse list, which showEditMode
        // toggles.
        val isEditVisible = findViewById<RecyclerView>(R.id.rvEdit).visibility == View.VISIBLE
        if (isEditVisible) {
            // Resets the isSelect flag on the in-memory verses of the current chapter. The
            // selection flags in the database are left as they are.
            ChasingSacred.book.chapterDetailList[chapterIndex].verseFromNetBibleList.run {
                if (this.size > 0) {
                    for (i in 0 until this.size) {
                        this[i].isSelect = 0
                    }
                }
            }
            showEditMode(false)
        } else {
            // The intent that started this screen is reused as the result intent, so its original
            // extras are returned as well.
            intent.putExtra(
                "data", ChasingSacred.book.chapterDetail
            ).putStringArrayListExtra(
                "bookmarkId", bookmarkIds
            ).putExtra(
                "", !bookmarkIds.isNullOrEmpty()
            ).also {
                setResult(RESULT_OK, it)
                finish()
            }
        }
    }

    /**
     * Keeps the selection in two places. The database row, found by the same position in
     * getAllVerses, gets the verse number and a 1 or 0. The in-memory verse gets the same flag.
     * buildSelectedText reads the database copy.
     */
    override fun onChecked(position: Int, checked: Boolean) {
        databaseHelper.run {
            updateSelectedVerse(
                zeroIfNull(getAllVerses()[position].verse), if (checked) 1 else 0
            )
        }
        ChasingSacred.book.chapterDetailList[chapterIndex].verseFromNetBibleList[position].isSelect =
            if (checked) 1 else 0
    }

    /**
     * Marks the picked colour in the database, refreshes the strip so the highlight moves, and
     * stores the chosen colour under "bible". saveNote later reads that colour through
     * getColorForType.
     */
    override fun onColorSelect(index: Int) {
        databaseHelper.run {
            selectColor(
                emptyIfNull(
                    colors[index].color
                )
            )
            colorPickerAdapter?.updateList(getAllColors())
            saveColorPref("bible", getSelectedColor())
        }
    }

    /**
     * The shared chapter list is emptied before initialize starts the network load. Without this,
     * an earlier book's chapters would drive the bookmark icon and page count until the reply
     * arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bible_chapter_info2)
        ChasingSacred.book.run {
            this.chapterDetailList.clear()
        }
        initialize()
        setupListeners()
    }

    /**
     * The first menu item is the bookmark. If the chapters have not loaded yet, updateBookmarkIcon
     * does nothing here, and fetchChapterInfo draws the icon once they arrive through optionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(
            R.menu.menu_bookmark, menu
        ).also {
            updateBookmarkIcon(
                menu!!.getItem(0), false
            )
        }
        optionsMenu = menu
        return true
    }

    /**
     * The receiver was registered in initialize. Any failure to unregister is ignored so that
     * destruction continues.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
            // receiver may not be registered
        }
        chapterInfoCall?.cancel()
        noteCall?.cancel()
        super.onDestroy()
    }

    /**
     * Every item, including ones that are not the bookmark, is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.bookmark) {
            updateBookmarkIcon(
                item, true
            ).also {
                bookmarkMenuItem = item
            }
        }
        return true
    }

    /**
     * On each page change, it updates chapterIndex, redraws the bookmark icon for the new chapter
     * without a request, and logs an analytics event. optionsMenu must already be inflated,
     * because it is dereferenced with !!.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            chapterIndex = position
            optionsMenu!!.getItem(0).also {
                updateBookmarkIcon(
                    menuItem = it, callApi = false
                )
            }
            // The event is labelled with the book name after digitsToWords, and the chapter is
            // one-based. For example, position 2 is logged as "Chapter 3".
            firebaseAnalyticsHelper.logEvent(
                "NET_Bible", bookName.digitsToWords(), "Chapter ${position + 1}"
            )
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private fun setupListeners() {
        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(pageChangeListener)
        findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener {
            showEditMode(true)
        }
    }

    /**
     * Draws a filled or outlined icon from the current chapter's bookmark string, where only
     * "true" counts as bookmarked. When callApi is set, it also asks the server to flip the state.
     * A bookmarked chapter sends its existing bookmarkId, which must be non-null. An unbookmarked
     * one sends "0".
     */
    private fun updateBookmarkIcon(menuItem: MenuItem, callApi: Boolean) {
        if (menuItem.itemId == R.id.bookmark) {
            // An empty list means nothing has loaded, so the icon is left unchanged and no request
            // is made.
            if (ChasingSacred.book.chapterDetailList.size > 0) {
                if (ChasingSacred.book.chapterDetailList[chapterIndex].bookmark == "true") {
                    menuItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_black_fill)
                    if (callApi) {
                        if (networkManager.isConnected()) {
                            ChasingSacred.book.chapterDetailList[chapterIndex].bookmarkId!!.also {
                                toggleBookmark(it, chapterIndex)
                            }
                        } else {
                            AppHelper.utils.showErrorSnackbar(
                                this, findViewById(android.R.id.content), getString(R.string.err_no_connection)
                            )
                        }
                    }
                } else {
                    menuItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_black_border)
                    if (callApi) {
                        if (networkManager.isConnected()) {
                            toggleBookmark("0", chapterIndex)
                        } else {
                            AppHelper.utils.showErrorSnackbar(this, findViewById(android.R.id.content), getString(R.string.err_no_connection))
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the book's chapter list. The signed-in user id, which must be non-null
     * here, is sent along with the bookId, chapterId, and userId arguments. Status 0 shows the
     * empty view and the server's message. Status 1 with a non-null chapterInfo.chapterDetail
     * array replaces the shared chapter list and then loads the verses.
     */
    private fun fetchChapterInfo(bookId: String, chapterId: String, userId: String) {
        chapterInfoCall = sessionManager.userId!!.let {
            ChapterSyncRequest(this,
                it,
                bookId,
                chapterId,
                userId,
                object : CommentCallback {
                    override fun onSuccess(status: Int, jsonObject: JsonElement?) {
                        if (jsonObject != null) {
                            when (status) {
                                0 -> {
                                    showEmptyState(true, getString(R.string.err_message))
                                    Toast.makeText(
                                        this@BibleChapterInfoActivity2,
                                        emptyIfNull(jsonObject.asJsonObject.get("message").asString),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                1 -> {
                                    if (jsonObject.asJsonObject.has("chapterInfo")) {
                                        jsonObject.asJsonObject.get("chapterInfo").also {
                                            if (!it.isJsonNull) {
                                                it.asJsonObject.also {
                                                    if (it.has("chapterDetail")) {
                                                        it.get("chapterDetail").also { chapterDetail ->
                                                            if (!chapterDetail.isJsonNull) {
                                                                // Replaces the shared list object entirely, so any
                                                                // other holder of the old list no longer sees
                                                                // updates.
                                                                ChasingSacred.book.chapterDetailList =
                                                                    Gson().fromJson(
                                                                        it.get("chapterDetail").asJsonArray,
                                                                        object : TypeToken<ArrayList<ChapterDetail>>() {}.type
                                                                    )
                                                                // The first chapter's uniqueId, bookmark and
                                                                // bookmarkId are copied into book.chapterDetail,
                                                                // which onBackPressed returns as "data". All three
                                                                // must be non-null in the reply. A menu not yet
                                                                // inflated draws its icon when it is.
                                                                if (ChasingSacred.book.chapterDetailList.size > 0) {
                                                                    ChasingSacred.book.chapterDetail.uniqueId =
                                                                        ChasingSacred.book.chapterDetailList[0].uniqueId!!
                                                                    ChasingSacred.book.chapterDetail.bookmark =
                                                                        ChasingSacred.book.chapterDetailList[0].bookmark!!
                                                                    ChasingSacred.book.chapterDetail.bookmarkId =
                                                                        ChasingSacred.book.chapterDetailList[0].bookmarkId!!
                                                                    optionsMenu?.also {
                                                                        updateBookmarkIcon(
                                                                            it.getItem(0), false
                                                                        )
                                                                    }
                                                                }
                                                                if (intent.hasExtra("fromBookmark")) {
                                                                    // The reference covers the whole book in one
                                                                    // request. For example, a book named "John" with 21
                                                                    // chapters gives "John+1-21". On the bookmark path,
                                                                    // the chapterId passed in is only written to the
                                                                    // log.
                                                                    fetchVerses("${bookName}+1-${ChasingSacred.book.chapterDetailList.size}", this@BibleChapterInfoActivity2.chapterId)
                                                                } else {
                                                                    fetchVerses("${bookName}+1-${ChasingSacred.book.chapterDetailList.size}")
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Any transport or server failure leaves the screen on the empty view with a
                    // generic error.
                    override fun onFailed(status: Int, jsonObject: JsonElement?) {
                        showEmptyState(true, getString(R.string.err_message))
                        Toast.makeText(this@BibleChapterInfoActivity2, getString(R.string.err_message), Toast.LENGTH_LONG).show()
                    }
                }).enqueueRequest()
        }
    }

    /**
     * Loads every verse for the reference. A non-empty array replaces the verse list on
     * book.chapterDetail. An empty array keeps the previous list, which is still split across the
     * chapters. setChapters then builds the pages.
     */
    private fun fetchVerses(reference: String, chapterId: Int = 1) {
        "chapterId : $chapterId".makeLog()
        chapterInfoCall = BiblePassageRequest(this,
            reference,
            listener = object : ResponseListener {
                override fun onSuccess(jsonObject: JsonElement) {
                    if (jsonObject != null) {
                        if (!(jsonObject.asJsonArray.isJsonNull)) {
                            if (jsonObject.asJsonArray.size() > 0) {
                                ChasingSacred.book.chapterDetail.verseFromNetBibleList = Gson().fromJson(
                                    jsonObject.asJsonArray,
                                    object : TypeToken<ArrayList<VerseFromNetBible>>() {}.type
                                )
                            }
                        }
                        // attachVerses fills each chapter's own verse list, which the pages and
                        // edit mode read from chapterDetailList.
                        ChasingSacred.book.chapterDetail.verseFromNetBibleList.also { verses ->
                            ChasingSacred.book.chapterDetailList = attachVerses(ChasingSacred.book.chapterDetailList, verses)
                            setChapters(ChasingSacred.book.chapterDetailList)
                        }
                    }
                }

                override fun onFailed(jsonObject: JsonElement?) {
                    Toast.makeText(
                        this@BibleChapterInfoActivity2, getString(R.string.err_message), Toast.LENGTH_LONG
                    ).show()
                    showEmptyState(true, getString(R.string.err_message))
                }
            }
        ).enqueueRequest()
    }

    /**
     * Joins the verses flagged as selected in the database into note text, with a title line added
     * when a verse has a non-empty title. For example, verse 3 with the title "Intro" gives
     * "\nTitle : Intro\n\nVerse 3 : <text>\n". It returns an empty string when nothing is
     * selected, and the save button relies on that.
     */
    private fun buildSelectedText(): String {
        val selectedList = databaseHelper.getSelectedVerses()
        var selectedVerseText = ""

        if (selectedList.size > 0) {
            for (i in 0 until selectedList.size) {
                if (emptyIfNull(selectedList[i].title).length > 0) {
                    "$selectedVerseText\nTitle : ${emptyIfNull(selectedList[i].title)}\n".also { selectedVerseText = it }
                }
                "$selectedVerseText\nVerse ${selectedList[i].verse} : ${selectedList[i].text}\n".also { selectedVerseText = it }
            }
        }

        return selectedVerseText
    }

    /**
     * The order of steps matters. The pager adapter is attached before the tabs are linked. The
     * helpers are created before any request. The intent extras are read before setupToolbar uses
     * bookName and before the fetch uses bookId.
     */
    private fun initialize() {
        loader = LoadingDialog(this)
        viewPagerFragmentAdapter = BibleAdapter(supportFragmentManager).apply {
            findViewById<ViewPager>(R.id.viewPager).adapter = this
        }
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
        databaseHelper = ChasingSacredDatabase(this)
        networkManager = NetworkChecker(this)
        sessionManager = AppPreferences(this)
        // The empty view with the empty-Bible message stays up until loadChapterPages has added
        // every page.
        showEmptyState(true, getString(R.string.empty_bible))
        // This popup dialog is built and sized to full screen here. The code shown never opens it.
        noteDialog = Dialog(this).apply {
            setContentView(R.layout.dialog_bible_note_popup)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
            )
        }
        colors = databaseHelper.getAllColors()
        firebaseAnalyticsHelper = AnalyticsTracker(
            FirebaseAnalytics.getInstance(
                this
            ), sessionManager
        )
        pendingIds.clear()
        notificationReceiver = NotificationReceiver(this)
        // Listens for broadcasts with the action "Notification" until onDestroy unregisters it.
        registerReceiver(
            notificationReceiver, IntentFilter(
                "Notification"
            )
        )
        // Both paths read bookId and bookName. Only the bookmark path reads chapterId, which later
        // picks the page to open.
        if (intent.hasExtra("fromBookmark")) {
            if (intent.hasExtra("bookId")) {
                bookId = intent.getIntExtra("bookId", 0)
            }
            if (intent.hasExtra("bookName")) {
                bookName = emptyIfNull(
                    intent.getStringExtra("bookName")
                )
            }
            if (intent.hasExtra("chapterId")) {
                chapterId = intent.getIntExtra("chapterId", 0)
            }
        } else {
            if (intent.hasExtra("bookId")) {
                bookId = intent.getIntExtra("bookId", 0)
            }
            if (intent.hasExtra("bookName")) {
                bookName = emptyIfNull(
                    intent.getStringExtra("bookName")
                )
            }
            if (intent.hasExtra("chapterCount")) {
                emptyIfNull(
                    intent.getStringExtra("chapterCount")
                ).toInt()
            }
        }
        // When the screen was opened from a notification, that notification is reported as read
        // with the type "bibleNotification".
        if (intent.hasExtra("notificationId") && intent.hasExtra("uniqueId")) {
            AppHelper.utils.markNotificationRead(
                this,
                emptyIfNull(sessionManager.userId),
                emptyIfNull(intent.getStringExtra("notificationId")),
                "bibleNotification",
                emptyIfNull(intent.getStringExtra("uniqueId")),
                1,
            )
        }
        setupToolbar()
        if (networkManager.isConnected()) {
            // Chapter "0" and an empty user id are sent. Without a connection, nothing loads and
            // the empty view remains.
            fetchChapterInfo(bookId.toString(), "0", "")
        } else {
            AppHelper.utils.showErrorSnackbar(
                this, findViewById(android.R.id.content), getString(R.string.err_no_connection)
            )
        }
    }

    /**
     * Sends a bookmark change for one chapter, identified by its uniqueId, which must be non-null.
     * The bookmark argument is the existing bookmarkId, or "0" when adding. On status 1, a reply
     * with a bookmarkId marks the chapter bookmarked and stores that id. A reply without one
     * resets the id to "0" and the state to "false".
     */
    private fun toggleBookmark(bookmark: String, chapterIndex: Int) {
        sessionManager.userId!!.also { userId ->
            ChasingSacred.book.chapterDetailList[chapterIndex].uniqueId!!.also { uniqueId ->
                chapterInfoCall = BookmarkRequest(this,
                    userId,
                    bookmark,
                    "bible",
                    uniqueId,
                    object :
                        CommentCallback {
                        override fun onSuccess(status: Int, jsonObject: JsonElement?) {
                            if (jsonObject != null) {
                                when (status) {
                                    0 -> AppHelper.utils.showErrorSnackbar(
                                        this@BibleChapterInfoActivity2,
                                        findViewById(android.R.id.content),
                                        jsonObject.asJsonObject.get("message").asString
                                    )
                                    1 -> {
                                        if (jsonObject.asJsonObject.has("bookmarkId")) {
                                            ChasingSacred.book.chapterDetailList[chapterIndex].bookmarkId =
                                                jsonObject.asJsonObject.get("bookmarkId").asString
                                            ChasingSacred.book.chapterDetailList[chapterIndex].bookmark =
                                                "true"
                                            // Both branches record the new id, so removals add "0"
                                            // to the list returned in onBackPressed.
                                            bookmarkIds.add(emptyIfNull(ChasingSacred.book.chapterDetailList[chapterIndex].bookmarkId))
                                        } else {
                                            ChasingSacred.book.chapterDetailList[chapterIndex].bookmarkId =
                                                "0"
                                            ChasingSacred.book.chapterDetailList[chapterIndex].bookmark =
                                                "false"
                                            bookmarkIds.add(emptyIfNull(ChasingSacred.book.chapterDetailList[chapterIndex].bookmarkId))
                                        }
                                        // bookmarkMenuItem is assigned only by a bookmark tap, the
                                        // same path that starts this request. The redraw passes
                                        // false so it does not send another request.
                                        if (bookmarkMenuItem != null) {
                                            updateBookmarkIcon(bookmarkMenuItem!!, false)
                                        }
                                        AppHelper.utils.showSuccessSnackbar(
                                            this@BibleChapterInfoActivity2,
                                            findViewById(android.R.id.content),
                                            jsonObject.asJsonObject.get("message").asString
                                        )
                                    }
                                }
                            }
                        }

                        override fun onFailed(status: Int, jsonObject: JsonElement?) {
                            AppHelper.utils.showErrorSnackbar(
                                this@BibleChapterInfoActivity2, findViewById(android.R.id.content), getString(R.string.err_message)
                            )
                        }
                    }).enqueue()
            }
        }
    }

    /**
     * Posts the selected text as a new note of type "bible", using the id "0" and the action
     * "add". The note colour is read from the database at the moment of sending, so it reflects
     * any choice made through onColorSelect.
     */
    private fun saveNote(title: String, text: String) {
        loader.show(getString(R.string.please_wait_))
        noteCall = ManageNoteRequest(this,
            emptyIfNull(sessionManager.userId),
            "0",
            "add",
            title,
            "bible",
            databaseHelper.getColorForType("bible"),
            text,
            object :
                CommentCallback {
                override fun onSuccess(status: Int, jsonObject: JsonElement?) {
                    if (jsonObject != null) {
                        when (status) {
                            0 -> {
                                if (loader.isShowing) loader.dismiss()
                                loader.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        AppHelper.utils.showErrorSnackbar(
                                            this@BibleChapterInfoActivity2, findViewById(android.R.id.content), jsonObject.asJsonObject.get("message").asString
                                        )
                                    }
                                })
                            }
                            // On success, onBackPressed is called from the dismiss callback.
                            // Because edit mode is still showing, that clears the selections and
                            // returns to the pager instead of finishing.
                            1 -> {
                                if (loader.isShowing) loader.dismiss()
                                loader.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        AppHelper.utils.showSuccessSnackbar(
                                            this@BibleChapterInfoActivity2, findViewById(android.R.id.content), jsonObject.asJsonObject.get("message").asString
                                        )
                                        onBackPressed()
                                    }
                                })
                            }
                        }
                    }
                }

                override fun onFailed(status: Int, jsonObject: JsonElement?) {
                    if (loader.isShowing) loader.dismiss()
                    loader.setOnDismissCallback(object :
                        DialogCallback {
                        override fun onDismissed(dialog: LoadingDialog) {
                            AppHelper.utils.showErrorSnackbar(
                                this@BibleChapterInfoActivity2, findViewById(android.R.id.content), getString(R.string.err_message)
                            )
                        }
                    })
                }
            }
        ).enqueue()
    }

    /**
     * The stored "bible" colour is marked as selected in the database before the list is reloaded,
     * so the strip opens with the saved colour highlighted.
     */
    private fun setupColorPicker(rvColors: RecyclerView) {
        databaseHelper.selectColor(
            databaseHelper.getColorForType("bible")
        )
        colors = databaseHelper.getAllColors()
        rvColors.layoutManager =
            LinearLayoutManager(
                this, RecyclerView.HORIZONTAL, false
            )
        colorPickerAdapter = ColorPickerAdapter(this, colors, this)
        rvColors.adapter = colorPickerAdapter
    }

    /**
     * Copies the current chapter's verses into the database. onChecked and buildSelectedText work
     * only on those rows. The adapter gets the same in-memory list, so its checks and the isSelect
     * flags stay in step.
     */
    private fun setupVerseList(rvEdit: RecyclerView) {
        databaseHelper.insertVerses(ChasingSacred.book.chapterDetailList[chapterIndex].verseFromNetBibleList)
        rvEdit.layoutManager = LinearLayoutManager(this)
        verseAdapter = BibleChapterVerseAdapter(
            this, this, ChasingSacred.book.chapterDetailList[chapterIndex].verseFromNetBibleList, true
        )
        rvEdit.adapter = verseAdapter
    }

    /**
     * Gives each chapter the verses whose chapter field equals its chapterId. For example, a
     * chapter with chapterId 3 gets every verse with chapter 3. The list is changed in place and
     * returned. If either list is empty, nothing changes.
     */
    private fun attachVerses(
        data: ArrayList<ChapterDetail>, verses: ArrayList<VerseFromNetBible>
    ): ArrayList<ChapterDetail> {
        if (data.size > 0 && verses.size > 0) {
            for (i in 0 until data.size) {
                ArrayList<VerseFromNetBible>().also {
                    for (j in 0 until verses.size) {
                        if (data[i].chapterId == verses[j].chapter) {
                            it.add(verses[j])
                        }
                    }
                    data[i].verseFromNetBibleList = it
                }
            }
        }
        return data
    }

    /**
     * These fields page through the chapters: [loadStartIndex, loadEndIndex) is the next batch to
     * add, and hasMorePages stops the batching.
     */
    private var loadStartIndex = 0
    private var loadEndIndex = 50
    private var hasMorePages = true
    private val pageSize = 50

    /**
     * The pager keeps 3 pages on each side alive. For books with 50 chapters or fewer, the first
     * batch is cut to the chapter count.
     */
    private fun setChapters(chapterDetailList: ArrayList<ChapterDetail>) {
        if (chapterDetailList.size > 0) {
            findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
            if (chapterDetailList.size <= loadEndIndex) {
                loadEndIndex = chapterDetailList.size
            }
            loadChapterPages(chapterDetailList.size)
        }
    }

    /**
     * Adds the next batch of fragments, then calls itself again every 200 ms until a batch holds
     * fewer than 50 pages. The call after that reveals the pager. For example, with 66 chapters,
     * the first call adds pages 0 to 49 and sets the end to 66. The second adds 50 to 65, which is
     * 16 pages, and clears hasMorePages. The third shows the pages.
     */
    private fun loadChapterPages(total: Int) {
        if (hasMorePages) {
            var loaded = 0
            for (i in loadStartIndex until loadEndIndex) {
                // Each fragment gets only its chapter index and reads its verses from the shared
                // chapter list.
                val fragment = BibleVerseFragment.newInstance(i)
                viewPagerFragmentAdapter.addFragment(fragment, "Chapter ${i + 1}")
                loaded++
            }
            viewPagerFragmentAdapter.notifyDataSetChanged()
            loadStartIndex = loadEndIndex
            loadEndIndex += pageSize
            // Clamps the end index to the chapter total. For example, an end of 100 with 66
            // chapters becomes 66.
            if (loadEndIndex > total) {
                loadEndIndex -= (loadEndIndex - total)
            }
            hasMorePages = pageSize <= loaded
            Handler().postDelayed({
                loadChapterPages(total)
            }, 200)
            // The empty view stays over the pager while batches are still being added.
            showEmptyState(true, getString(R.string.empty_bible))
        } else {
            showEmptyState(false)
            // Jumps to the bookmarked chapter. chapterId is one-based, so chapter 5 opens page 4.
            if (intent.hasExtra("fromBookmark")) {
                findViewById<ViewPager>(R.id.viewPager).setCurrentItem(
                    chapterId - 1, true
                )
            }
        }
    }

    /**
     * Switches between the pager and edit mode. Edit mode shows the current chapter's verses as a
     * selectable list with a note card and colour strip, and it rebuilds both adapters on every
     * entry.
     */
    private fun showEditMode(showEdit: Boolean) {
        if (showEdit) {
            findViewById<TextView>(R.id.tvTitle).text = "Chapter ${chapterIndex + 1}"
            findViewById<ConstraintLayout>(R.id.singleTabLayout).visibility = View.VISIBLE
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.INVISIBLE
            findViewById<ViewPager>(R.id.viewPager).visibility = View.GONE
            val rvEdit = findViewById<RecyclerView>(R.id.rvEdit)
            rvEdit.visibility = View.VISIBLE
            findViewById<CardView>(R.id.dialogCardEditNote).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fabEdit).hide()
            setupVerseList(rvEdit)
            val rvColors = findViewById<RecyclerView>(R.id.dialogRVColor)
            setupColorPicker(rvColors)
            // Waits for the colour strip to lay out before scrolling to the selected colour. Any
            // error from that scroll is ignored.
            Handler().postDelayed({
                try {
                    findViewById<RecyclerView>(R.id.dialogRVColor).scrollToPosition(databaseHelper.getSelectedColorIndex())
                } catch (e: Exception) {
                }
            }, 500)
            findViewById<FloatingActionButton>(R.id.dialogFABSave).setOnClickListener {
                if (networkManager.isConnected()) {
                    // The note title is the book and the one-based chapter, for example "John :
                    // 3". An empty selection shows a prompt instead of sending.
                    if (buildSelectedText().isNotEmpty()) {
                        saveNote("$bookName : ${chapterIndex + 1}", buildSelectedText())
                    } else {
                        AppHelper.utils.showErrorSnackbar(
                            this, findViewById(android.R.id.content), getString(R.string.select_something)
                        )
                    }
                } else {
                    AppHelper.utils.showErrorSnackbar(
                        this, findViewById(android.R.id.content), getString(R.string.err_no_connection)
                    )
                }
            }
        } else {
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.singleTabLayout).visibility = View.INVISIBLE
            findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvEdit).visibility = View.GONE
            findViewById<CardView>(R.id.dialogCardEditNote).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabEdit).show()
        }
    }

    /**
     * Shows either the empty view with its message or the main layout, never both. The message
     * defaults to empty when it is only being hidden.
     */
    private fun showEmptyState(isEmpty: Boolean, message: String = "") {
        if (isEmpty) {
            findViewById<ConstraintLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.mainLayout).visibility = View.GONE
            findViewById<TextView>(R.id.emptyView).text = message
        } else {
            findViewById<ConstraintLayout>(R.id.emptyLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.mainLayout).visibility = View.VISIBLE
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.title = bookName
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        // The up arrow goes through onBackPressed, so it leaves edit mode or returns the same
        // result as the back key.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
        toolbar.setBackgroundResource(R.drawable.header_background)
    }
}
