/*
 * Hosts the app's main screen: a drawer and a bottom bar that swap one fragment container, plus a
 * toolbar whose look follows the chosen section. onCreate runs initialize, which builds the
 * fragments, looks up the views and shows the daily devotional. It then runs setupListeners, which
 * routes both menus to onNavigationItemSelected. Navigation calls switchFragment to replace the
 * content and log the screen, and calls updateToolbar with a NavLabels value. The companion object
 * holds state that other screens can read. Logout clears local sign-in state and restarts at
 * SplashActivity. onDestroy unregisters the receiver, cancels the push-token call and removes the
 * pending rate-dialog callback.
 */
package com.evmedor.sacred.screen

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.bumptech.glide.Glide
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import app.database.ChasingSacredDatabase
import app.network.request.CommentCallback
import app.network.request.PushTokenRequest
import app.network.request.LogoutRequest
import app.account.AccountFragment
import app.account.ChapterOverviewFragment
import app.account.ContactFragment
import app.account.DailyDevotionalFragment
import app.account.InductiveStudyFragment
import app.account.InfoFragment
import app.account.NotesListFragment
import app.account.StreakFragment
import app.account.WallpaperVideosFragment
import app.bible.ui.BibleFragment
import app.bible.bookmark.BookmarkFragment
import com.evmedor.sacred.service.NotificationReceiver
import app.facebook.auth.AnalyticsTracker
import app.facebook.auth.AppHelper
import app.facebook.auth.AppPreferences
import app.facebook.auth.AppUpdater
import app.facebook.auth.EdgeToEdgeHelper
import app.facebook.auth.FacebookLoginHelper
import app.facebook.auth.GoogleSignInHelper
import app.facebook.auth.NavLabels
import app.facebook.auth.NetworkChecker
import app.facebook.auth.RateAppDialog
import app.facebook.auth.emptyIfNull
import app.facebook.auth.intOrZero
import app.facebook.auth.nullToEmpty
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonElement
import de.hdodenhof.circleimageview.CircleImageView
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import retrofit2.Call

/**
 * Acts as the listener for both the bottom bar and the drawer, so one onNavigationItemSelected
 * method handles item ids from both menus.
 */
class HomeActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Fragment instances are created once in initialize and reused, so a section keeps the same
     * object each time it is shown. The casts in onNavigationItemSelected fail if these are used
     * before initialize runs.
     */
    var inductiveStudyFragment: Fragment? = null
    var wallpaperFragment: Fragment? = null
    var bookmarksFragment: Fragment? = null

    /**
     * Read when the property is initialized and used by every switchFragment call.
     */
    private val fragmentManager: FragmentManager = supportFragmentManager
    private var userSession: AppPreferences? = null
    private lateinit var rateApp: RateAppDialog
    /**
     * handler and delayedRunnable post the rate dialog 600 ms after start and after each
     * onActivityResult. onDestroy removes the runnable from whichever handler is held at that
     * time.
     */
    private var handler: Handler? = null
    private var delayedRunnable: Runnable? = null
    private lateinit var layoutDrawer: DrawerLayout
    private lateinit var googleUtil: GoogleSignInHelper
    var networkChecker: NetworkChecker? = null
    lateinit var appUpdater: AppUpdater
    private var loader: LoadingDialog? = null
    lateinit var notification: ImageView
    lateinit var openDrawer: ImageView
    lateinit var firebaseAnalyticsHelper: AnalyticsTracker
    lateinit var notificationReceiver: NotificationReceiver
    lateinit var toolbarImage: ImageView
    lateinit var toolbarStreaks: ImageView
    lateinit var toolbarTitle: TextView
    lateinit var toolbarNotificationCounter: TextView
    lateinit var toolbarNotificationLayout: ConstraintLayout
    private lateinit var facebookUtil: FacebookLoginHelper
    private lateinit var databaseHelper: ChasingSacredDatabase
    var devotionalFragment: Fragment? = null
    var bibleFragment: Fragment? = null
    var chapterFragment: Fragment? = null
    var accountFragment: Fragment? = null
    var contactFragment: Fragment? = null
    var infoFragment: Fragment? = null
    private var streaksFragment: Fragment? = null
    /**
     * Filled only through addBookmarkId. Duplicates are kept, and getBookmarkIds hands out this
     * same list, not a copy.
     */
    private val bookmarkIds: ArrayList<String> = ArrayList<String>()
    /**
     * Only the push-token request is stored here, so it is the one call that onDestroy cancels.
     */
    private var currentCall: Call<JsonElement>? = null

    /**
     * Bottom-bar ids (nav_*) and drawer ids (side_nav_*) share branches. The id picks the
     * back-stack and analytics tag, and the toolbar always gets the same label. For example,
     * nav_chapter uses bookOverviewLabel as its tag, while side_nav_chapter uses navChapter.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val nav = findViewById<NavigationView>(R.id.navigationView)
        layoutDrawer.closeDrawer(Gravity.START)
        // Stored in the companion object, so the last selection stays readable after this instance
        // is gone.
        lastMenuItem = item
        when (item.itemId) {
            R.id.side_nav_chapter, R.id.nav_chapter -> {
                val label = NavLabels
                switchFragment(chapterFragment as ChapterOverviewFragment, if (item.itemId == R.id.nav_chapter) label.bookOverviewLabel else label.navChapter)
                updateToolbar(label.bookOverviewLabel)
                nav.setCheckedItem(R.id.side_nav_chapter)
                if (item.itemId == R.id.side_nav_chapter) {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    // Setting selectedItemId makes the bottom bar fire its selected listener,
                    // which is this method, so the branch runs again with nav_chapter. The same
                    // holds for the other side_nav items that set selectedItemId.
                    bottomNavigationView.selectedItemId = R.id.nav_chapter
                }
            }

            R.id.side_nav_inductive_study, R.id.nav_inductive_study -> {
                val label = NavLabels
                switchFragment(inductiveStudyFragment as InductiveStudyFragment, if (item.itemId == R.id.nav_inductive_study) label.inductiveStudyLabel else label.navInductive)
                updateToolbar(label.inductiveStudyLabel)
                nav.setCheckedItem(R.id.side_nav_inductive_study)
                if (item.itemId == R.id.side_nav_inductive_study) {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    bottomNavigationView.selectedItemId = R.id.nav_inductive_study
                }
            }

            R.id.side_nav_streaks -> {
                val label = NavLabels
                switchFragment(streaksFragment as StreakFragment, label.navStreaks)
                updateToolbar(label.streaksLabel)
                nav.setCheckedItem(item.itemId)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                // Sections with no bottom-bar entry clear the bottom bar's selection through
                // resetBottomNavigation, so no bottom tab looks active.
                AppHelper.utils.resetBottomNavigation(bottomNavigationView)
            }

            R.id.side_nav_bookmarks -> {
                val label = NavLabels
                switchFragment(bookmarksFragment as BookmarkFragment, label.navBookmarks)
                updateToolbar(label.bookmarksLabel)
                nav.setCheckedItem(item.itemId)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                AppHelper.utils.resetBottomNavigation(bottomNavigationView)
            }

            R.id.nav_bible, R.id.side_nav_bible -> {
                val label = NavLabels
                switchFragment(bibleFragment as BibleFragment, if (item.itemId == R.id.nav_bible) label.netBibleLabel else label.navBible)
                updateToolbar(label.netBibleLabel)
                nav.setCheckedItem(R.id.side_nav_bible)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                if (item.itemId == R.id.side_nav_bible) {
                    bottomNavigationView.selectedItemId = R.id.nav_bible
                }
                // Only the bottom-bar Bible item sets the bar visible. The drawer route re-enters
                // here through selectedItemId, so it reaches this line as well.
                if (item.itemId == R.id.nav_bible) {
                    bottomNavigationView.visibility = View.VISIBLE
                }
            }

            R.id.side_nav_contact -> {
                val label = NavLabels
                switchFragment(contactFragment as ContactFragment, label.navContact)
                updateToolbar(label.contactLabel)
                nav.setCheckedItem(item.itemId)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                AppHelper.utils.resetBottomNavigation(bottomNavigationView)
            }

            R.id.side_nav_info -> {
                val label = NavLabels
                switchFragment(infoFragment as InfoFragment, label.navInfo)
                updateToolbar(label.infoLabel)
                nav.setCheckedItem(item.itemId)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                AppHelper.utils.resetBottomNavigation(bottomNavigationView)
            }

            R.id.side_nav_wallpaper -> {
                val label = NavLabels
                switchFragment(wallpaperFragment as WallpaperVideosFragment, label.navWallpaperVideo)
                // Resets the shared page counter after the replace has been committed. The commit
                // is asynchronous, so the fragment sees 0 when it is attached.
                WallpaperVideosFragment.pageIndex = 0
                updateToolbar(label.wallpaperVideosLabel)
                nav.setCheckedItem(item.itemId)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                AppHelper.utils.resetBottomNavigation(bottomNavigationView)
            }

            R.id.side_nav_notes -> {
                val label = NavLabels
                // A new NotesListFragment is built on each visit, unlike the sections whose
                // instances are reused, so the notes list starts fresh every time.
                switchFragment(NotesListFragment(), label.navNotes)
                updateToolbar(label.notesLabel)
                nav.setCheckedItem(item.itemId)
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                AppHelper.utils.resetBottomNavigation(bottomNavigationView)
            }

            R.id.nav_home, R.id.side_nav_home -> {
                val label = NavLabels
                switchFragment(devotionalFragment as DailyDevotionalFragment, if (item.itemId == R.id.nav_home) label.homeLabel else label.navHome)
                updateToolbar(label.homeLabel)
                nav.setCheckedItem(R.id.side_nav_home)
                if (item.itemId == R.id.side_nav_home) {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    bottomNavigationView.selectedItemId = R.id.nav_home
                }
            }

            R.id.side_nav_about_us -> {
                // Opens the page in an external app through ACTION_VIEW. The fragment and the
                // toolbar are left unchanged.
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.devotional-app.example/about/"))
                startActivity(i)
            }

            R.id.nav_account, R.id.side_nav_account -> {
                val label = NavLabels
                switchFragment(accountFragment as AccountFragment, if (item.itemId == R.id.nav_account) label.accountLabel else label.navAccount)
                updateToolbar(label.accountLabel)
                nav.setCheckedItem(R.id.side_nav_account)
                if (item.itemId == R.id.side_nav_account) {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    bottomNavigationView.selectedItemId = R.id.nav_account
                }
            }

            R.id.side_nav_logout -> {
                nav.setCheckedItem(item.itemId)
                // Only marks the item and asks for confirmation. Logout itself runs in the
                // dialog's positive button.
                showLogoutDialog(this)
            }
        }
        // Returning true lets both menus show the tapped item as selected, including the logout
        // and about items.
        return true
    }

    /**
     * Must run after initialize, because toolbarStreaks and streaksFragment are assigned there.
     * onCreate keeps that order.
     */
    private fun setupListeners() {
        val nav = findViewById<NavigationView>(R.id.navigationView)
        nav.getHeaderView(0)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        nav.setNavigationItemSelectedListener(this)
        // The toolbar streak icon repeats the side_nav_streaks branch without going through the
        // menu, so lastMenuItem is not updated.
        toolbarStreaks.setOnClickListener {
            val label = NavLabels
            switchFragment(streaksFragment as StreakFragment, label.navStreaks)
            updateToolbar(label.streaksLabel)
            nav.setCheckedItem(R.id.side_nav_streaks)
            AppHelper.utils.resetBottomNavigation(bottomNavigationView)
        }
    }

    /**
     * Reached from onBackPressed when the drawer is closed. Confirm finishes the activity. The
     * dialog cannot be cancelled by tapping outside it.
     */
    private fun showBackConfirmDialog(context: Context) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(context.getString(R.string.confirm_back)).setCancelable(false).setPositiveButton(context.getString(R.string.confirm), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, id: Int) {
                finish()
                di.cancel()
            }
        }).setNegativeButton(context.getString(R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, id: Int) {
                di.cancel()
            }
        })
        alertDialogBuilder.create().show()
    }

    /**
     * Confirm shows the loader and starts the server logout. It then signs out of Google and
     * Facebook, clears preferences and stored colors, launches SplashActivity as the root of a new
     * task, and finishes every activity in this task.
     */
    private fun showLogoutDialog(context: Context) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(context.getString(R.string.confirm_logout)).setCancelable(false).setPositiveButton(context.getString(R.string.confirm), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, id: Int) {
                loader?.show(getString(R.string.please_wait_))
                // performLogout reads userSession.userId when it builds the request, so it must
                // run before resetPreferences wipes the session.
                performLogout()
                googleUtil.signOutGoogle()
                facebookUtil.logOut()
                userSession?.resetPreferences()
                databaseHelper.clearColorPrefs()
                // CLEAR_TASK together with NEW_TASK makes SplashActivity the only activity in a
                // new task, so back cannot return to the signed-in screens.
                startActivity(Intent(this@HomeActivity, SplashActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                userSession?.resetPreferences()
                ChasingSacred.clearCachedData()
                finishAffinity()
                di.cancel()
            }
        }).setNegativeButton(context.getString(R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, id: Int) {
                di.cancel()
            }
        })
        alertDialogBuilder.create().show()
    }

    fun getBookmarkIds(): ArrayList<String> = bookmarkIds

    /**
     * The order inside matters. userSession must exist before AnalyticsTracker (it is
     * force-unwrapped there), and firebaseAnalyticsHelper must exist before the first
     * switchFragment, which logs through it.
     */
    private fun initialize() {
        isActive = true
        networkChecker = NetworkChecker(this)
        userSession = AppPreferences(this)
        databaseHelper = ChasingSacredDatabase(this)

        // A blank or null first name opens profile editing with request code 200. onActivityResult
        // then refreshes the drawer header.
        if (userSession?.firstName.isNullOrBlank()) {
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 200)
        }
        loader = LoadingDialog(this)
        // A missing update type becomes 0 through intOrZero before it is passed to AppUpdater.
        val updateType = userSession?.updateType.intOrZero()
        appUpdater = AppUpdater(this, updateType)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalyticsHelper = AnalyticsTracker(firebaseAnalytics, userSession!!)
        handler = Handler()
        rateApp = RateAppDialog(this)
        // The rate dialog is deferred by 600 ms rather than shown during creation. RateAppDialog
        // decides whether it really appears.
        delayedRunnable = Runnable { rateApp.showRateDialogIfNeeded() }
        delayedRunnable?.let { runnable ->
            handler?.let { activeHandler ->
                activeHandler.postDelayed(runnable, 600L)
            }
        }
        // fragments list
        devotionalFragment = DailyDevotionalFragment()
        bibleFragment = BibleFragment()
        chapterFragment = ChapterOverviewFragment()
        inductiveStudyFragment = InductiveStudyFragment()
        wallpaperFragment = WallpaperVideosFragment()
        NotesListFragment()
        bookmarksFragment = BookmarkFragment()
        accountFragment = AccountFragment()
        contactFragment = ContactFragment()
        infoFragment = InfoFragment()
        streaksFragment = StreakFragment()

        // load default fragment
        val navigationLabels = NavLabels
        // The devotional is the first screen. Its label is both the back-stack tag and the
        // analytics screen name.
        switchFragment(devotionalFragment as DailyDevotionalFragment, navigationLabels.homeLabel)
        val nav = findViewById<NavigationView>(R.id.navigationView)
        nav.setCheckedItem(R.id.side_nav_home)

        notificationReceiver = NotificationReceiver(this)

        // setup notification receiver
        val intentFilter = IntentFilter("Notification")
        // The receiver listens for the "Notification" action. onDestroy unregisters it.
        registerReceiver(notificationReceiver, intentFilter)
        googleUtil = GoogleSignInHelper(this)
        facebookUtil = FacebookLoginHelper(this)
        layoutDrawer = findViewById(R.id.layoutDrawer)
        val inflater = LayoutInflater.from(this)
        // The header is inflated and added here. Later lookups read it as getHeaderView(0).
        val headerView: View = inflater.inflate(R.layout.layout_nav_header, nav, false)
        nav.addHeaderView(headerView)
        val drawerHeader = headerView.findViewById<LinearLayout>(R.id.layoutDrawerHeader)
        // A photo URL that is null, empty or the literal text "null" counts as absent. In that
        // case the initials view stays visible instead of the image.
        if (!userSession?.profilePhoto.isNullOrEmpty() && userSession?.profilePhoto.emptyIfNull() != "null") {
            Glide.with(this)
                .load(userSession?.profilePhoto)
                .into(nav.getHeaderView(0).findViewById<CircleImageView>(R.id.profileImage))
            nav.getHeaderView(0).findViewById<AppCompatTextView>(R.id.profileInitial).visibility = View.INVISIBLE
        } else {
            nav.getHeaderView(0).findViewById<AppCompatTextView>(R.id.profileInitial).visibility = View.VISIBLE
        }
        openDrawer = layoutDrawer.findViewById(R.id.ivDrawer)
        notification = layoutDrawer.findViewById(R.id.ivNotification)

        // The toolbar views must be bound before the updateToolbar and updateProfileHeader calls
        // below, which write to them.
        toolbarImage = layoutDrawer.findViewById(R.id.toolbarLogo)
        toolbarStreaks = layoutDrawer.findViewById(R.id.ivStreakToolbar)
        toolbarTitle = layoutDrawer.findViewById(R.id.toolbarTitle)
        toolbarNotificationCounter = layoutDrawer.findViewById(R.id.ivCounter)
        toolbarNotificationLayout = layoutDrawer.findViewById(R.id.ivNotificationLayout)
        updateToolbar(navigationLabels.homeLabel)
        updateProfileHeader()
        openDrawer.setOnClickListener { layoutDrawer.openDrawer(Gravity.START) }
        notification.setOnClickListener { startActivity(Intent(this, NotificationActivity::class.java)) }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        EdgeToEdgeHelper.setupEdgeToEdge(this, layoutDrawer)
        layoutDrawer.setScrimColor(Color.parseColor("#803c4a59"))
        layoutDrawer.setDrawerElevation(4f)
        nav.setCheckedItem(R.id.side_nav_home)
        // networkChecker was assigned above; the request runs only while a connection is reported.
        if (networkChecker!!.isConnected()) {
            sendPushToken()
        }
    }

    /**
     * Each call replaces the container's content and adds a back-stack entry named by tag. Because
     * onBackPressed never calls super, these entries are not popped by the back key. The tag is
     * also sent to Firebase as the screen name.
     */
    fun switchFragment(fragment: Fragment, tag: String) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.setReorderingAllowed(true)
        transaction.addToBackStack(tag)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.commit()
        firebaseAnalyticsHelper.logEvent("Chasing_Screens", "Android_Screens", tag)
    }

    /**
     * The server result arrives through callback task codes. Code 0 clears preferences. Code 1
     * shows the payload's "message" text once the loader is dismissed. Code 5 clears preferences
     * and shows the forced-logout snackbar. With a null payload no branch runs.
     */
    private fun performLogout() {
        val callback = object : CommentCallback {
            override fun onSuccess(taskCode: Int, payload: JsonElement?) {
                if (payload != null) {
                    when (taskCode) {
                        0 -> {
                            userSession?.resetPreferences()
                            loader?.dismiss()
                            loader?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {}
                            })
                        }
                        1 -> {
                            loader?.dismiss()
                            loader?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    // Reads "message" as a string from the JSON object. A payload
                                    // that is not an object, or has no such field, throws here.
                                    Toast.makeText(this@HomeActivity, payload.asJsonObject.get("message").asString, Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                        5 -> {
                            userSession?.resetPreferences()
                            loader?.dismiss()
                            loader?.setOnDismissCallback(object : DialogCallback {
                                override fun onDismissed(dialog: LoadingDialog) {
                                    val str = getString(R.string.err_force_logout)
                                    AppHelper.utils.showErrorSnackbar(this@HomeActivity, findViewById<ConstraintLayout>(R.id.layoutRootView), str)
                                }
                            })
                        }
                    }
                }
            }

            // On failure the loader is only dismissed. Preferences are left as the dialog already
            // set them.
            override fun onFailed(taskCode: Int, payload: JsonElement?) {
                loader?.dismiss()
                loader?.setOnDismissCallback(object : DialogCallback {
                    override fun onDismissed(dialog: LoadingDialog) {}
                })
            }
        }
        // Throws if userId is null. Not kept in currentCall: finishAffinity follows at once, and
        // onDestroy would cancel the logout before the server answers.
        LogoutRequest(this, userSession?.userId!!, callback).fetch()
    }

    /**
     * Both the user id and the push token are force-unwrapped, so either being null throws.
     * Success and failure results are ignored.
     */
    private fun sendPushToken() {
        currentCall = PushTokenRequest(this, userSession?.userId!!, userSession?.getPushToken()!!, object : CommentCallback {
            override fun onSuccess(taskCode: Int, payload: JsonElement?) {}
            override fun onFailed(taskCode: Int, payload: JsonElement?) {}
        }).enqueueRequest()
    }

    fun addBookmarkId(bookmarkID: String) {
        bookmarkIds.add(bookmarkID)
    }

    /**
     * Shows the unread count in the badge, capped at "9+". Traced through the branches: 0 or less
     * hides the badge, 5 shows "5", 12 shows "9+".
     */
    fun updateNotificationCounter() {
        val count = ChasingSacred.unreadNotificationCount.intOrZero()
        // True when the count is outside 1 to 9. Only values above 9 then show the badge.
        // Invisible keeps the badge's layout space.
        if (1 > count || 9 < count) {
            if (ChasingSacred.unreadNotificationCount.intOrZero() > 9) {
                toolbarNotificationCounter.visibility = View.VISIBLE
                toolbarNotificationCounter.text = "9+"
            } else {
                toolbarNotificationCounter.visibility = View.INVISIBLE
            }
        } else {
            toolbarNotificationCounter.visibility = View.VISIBLE
            toolbarNotificationCounter.text = ChasingSacred.unreadNotificationCount.intOrZero().toString()
        }
    }

    /**
     * Builds "first last" with empty strings in place of nulls. When both are missing the name is
     * a single space, and the initials come from that text.
     */
    fun updateProfileHeader() {
        val profileName = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.profileName)
        val profileInitial = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.profileInitial)
        profileName.text = "${nullToEmpty(userSession?.firstName)} ${nullToEmpty(userSession?.lastName)}"
        profileInitial.text = AppHelper.utils.initials(profileName.text.toString())
    }

    /**
     * Code 200 comes from the profile request in initialize. Whatever the code, a new Handler is
     * made and the rate-dialog runnable is posted again after 600 ms.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handler = Handler()
        when (requestCode) {
            200 -> updateProfileHeader()
            1001 -> rateApp.updateRateCooldown()
            777 -> {
                // Any result other than RESULT_OK for request 777 shows a toast. When the stored
                // updateType is 1, the app also closes.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, "Update failed", Toast.LENGTH_LONG).show()
                    if (userSession?.updateType == 1) finishAffinity()
                }
            }
        }
        handler?.let { activeHandler ->
            delayedRunnable?.let { runnable ->
                activeHandler.postDelayed(runnable, 600L)
            }
        }
    }

    /**
     * The first back press closes an open drawer. Otherwise back asks whether to leave. super is
     * never called, so fragments are not popped from the back stack.
     */
    override fun onBackPressed() {
        val layoutDrawer = findViewById<DrawerLayout>(R.id.layoutDrawer)
        if (layoutDrawer.isDrawerOpen(Gravity.START)) layoutDrawer.closeDrawer(Gravity.START)
        else showBackConfirmDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        initialize()
        setupListeners()
    }

    override fun onDestroy() {
        // unregisterReceiver throws when the receiver is not registered. The catch lets the rest
        // of the teardown run anyway.
        try {
            unregisterReceiver(notificationReceiver)
        } catch (ignored: Exception) {
        }
        currentCall?.cancel()
        val activeHandler = handler
        val runnable = delayedRunnable
        if (activeHandler != null && runnable != null) {
            activeHandler.removeCallbacks(runnable)
        }
        // appUpdater is lateinit and set in initialize, so this line relies on onCreate having
        // finished.
        appUpdater.unregisterListener()
        isActive = false
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so a downloaded update is checked and the badge is
        // refreshed after NotificationActivity closes.
        appUpdater.checkForDownloadedUpdate()
        updateNotificationCounter()
    }

    /**
     * Matches by string equality against NavLabels values, so callers must pass one of those
     * labels. Any other string falls to the last branch, which shows it as the title.
     */
    fun updateToolbar(menuName: String) {
        val label = NavLabels
        // Home shows the logo instead of a title. The title is set to a space but is hidden.
        if (menuName == label.homeLabel) {
            toolbarImage.visibility = View.VISIBLE
            toolbarTitle.visibility = View.GONE
            toolbarTitle.text = " "
            findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(R.drawable.header_background)
            toolbarNotificationLayout.visibility = View.VISIBLE
            toolbarStreaks.visibility = View.VISIBLE
        } else if (menuName == label.accountLabel) {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(R.color.transparent)
            toolbarTitle.text = menuName
            toolbarImage.visibility = View.GONE
            toolbarTitle.visibility = View.VISIBLE
            toolbarNotificationLayout.visibility = View.VISIBLE
            toolbarStreaks.visibility = View.VISIBLE
        } else if (menuName == label.bookmarksLabel) {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(R.drawable.header_background)
            toolbarTitle.text = menuName
            toolbarImage.visibility = View.GONE
            toolbarTitle.visibility = View.VISIBLE
            // Bookmarks hides the notification and streak icons with INVISIBLE, which keeps their
            // space in the toolbar.
            toolbarNotificationLayout.visibility = View.INVISIBLE
            toolbarStreaks.visibility = View.INVISIBLE
        } else {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(R.drawable.header_background)
            toolbarTitle.text = menuName
            toolbarImage.visibility = View.GONE
            toolbarTitle.visibility = View.VISIBLE
            toolbarNotificationLayout.visibility = View.VISIBLE
            toolbarStreaks.visibility = View.VISIBLE
        }
    }

    /**
     * Shared across instances. isActive can only be changed inside this class: initialize sets it
     * and onDestroy clears it.
     */
    companion object {
        @JvmField var lastMenuItem: MenuItem? = null
        var isActive = false
            private set

        /** True while a HomeActivity exists (from initialize until onDestroy). */
        fun shouldSkipHome(): Boolean = isActive
    }
}
