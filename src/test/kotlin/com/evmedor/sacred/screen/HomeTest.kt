/*
 * Checks HomeActivity as a signed-in user sees it: the fragment each bottom-bar and drawer item
 * puts in the container, the toolbar title, the header, the back and logout dialogs, closing while
 * requests are in flight, and when the rate dialog appears. Every test signs in through the rule
 * first. The current fragment is read only after idling the main looper, so pending transactions
 * are committed first. The rate counter lives in AppPreferences, so the rate test's two launches
 * depend on one another.
 */
package com.evmedor.sacred.screen

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.account.AccountFragment
import app.account.ChapterOverviewFragment
import app.account.ContactFragment
import app.account.DailyDevotionalFragment
import app.account.InductiveStudyFragment
import app.account.InfoFragment
import app.account.NotesListFragment
import app.account.StreakFragment
import app.account.WallpaperVideosFragment
import app.bible.bookmark.BookmarkFragment
import app.bible.ui.BibleFragment
import app.database.ChasingSacredDatabase
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.R
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.passTime
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = ServerRule()


    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs pending main-thread work first, so a fragment change that was just asked for is
     * committed before the container is read.
     */
    private fun shown(home: AppCompatActivity): Any? {
        shadowOf(Looper.getMainLooper()).idle()
        return home.supportFragmentManager.findFragmentById(R.id.container)
    }

    /**
     * The toolbar shows either the logo image or a text title; the string logo stands for the
     * first case, so one comparison covers both.
     */
    private fun title(home: HomeActivity) =
        if (home.toolbarImage.visibility == View.VISIBLE) "logo" else home.toolbarTitle.text.toString()

    @Test
    fun barAndDrawerItemsShowTheirScreensWithTheirToolbars() {
        rule.signIn()
        val home = launch(HomeActivity::class.java)
        assertTrue(shown(home) is DailyDevotionalFragment)
        assertEquals("logo", title(home))
        assertFalse(home.isFinishing)

        val bar = home.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // linkedMapOf keeps insertion order, so the items are chosen in this sequence and home
        // comes last, which also checks returning to the start screen.
        val bottom = linkedMapOf(
            R.id.nav_chapter to (ChapterOverviewFragment::class.java to "Book Overview"),
            R.id.nav_inductive_study to (InductiveStudyFragment::class.java to "Inductive Study Guide"),
            R.id.nav_bible to (BibleFragment::class.java to "NET Bible"),
            R.id.nav_account to (AccountFragment::class.java to "My Account"),
            R.id.nav_home to (DailyDevotionalFragment::class.java to "logo"),
        )
        for ((id, expected) in bottom) {
            // Setting selectedItemId runs the bar's selection listener just as a tap would.
            bar.selectedItemId = id
            assertTrue("bar item $id", expected.first.isInstance(shown(home)))
            assertEquals(expected.second, title(home))
        }

        val drawer = home.findViewById<NavigationView>(R.id.navigationView).menu
        val side = linkedMapOf(
            R.id.side_nav_streaks to (StreakFragment::class.java to "Streaks"),
            R.id.side_nav_bookmarks to (BookmarkFragment::class.java to "Bookmarks"),
            R.id.side_nav_wallpaper to (WallpaperVideosFragment::class.java to "Wallpaper & Videos"),
            R.id.side_nav_notes to (NotesListFragment::class.java to "Notes"),
            R.id.side_nav_contact to (ContactFragment::class.java to "Contact"),
            R.id.side_nav_info to (InfoFragment::class.java to "Info"),
            R.id.side_nav_chapter to (ChapterOverviewFragment::class.java to "Book Overview"),
            R.id.side_nav_home to (DailyDevotionalFragment::class.java to "logo"),
        )
        for ((id, expected) in side) {
            // Runs the drawer item's handler without opening the drawer.
            drawer.performIdentifierAction(id, 0)
            assertTrue("drawer item $id", expected.first.isInstance(shown(home)))
            assertEquals(expected.second, title(home))
        }
        drawer.performIdentifierAction(R.id.side_nav_bookmarks, 0)
        // On the bookmarks screen the streaks button is INVISIBLE, so it is hidden but keeps its
        // space in the toolbar.
        assertEquals(View.INVISIBLE, home.toolbarStreaks.visibility)

        drawer.performIdentifierAction(R.id.side_nav_about_us, 0)
        // About opens an outside view intent instead of a fragment; its data is the page address.
        assertEquals("https://www.devotional-app.example/about/", shadowOf(home).nextStartedActivity.dataString)

        // The toolbar's streaks button leads to the same Streaks screen as the drawer item.
        home.toolbarStreaks.performClick()
        assertTrue(shown(home) is StreakFragment)
        assertEquals("Streaks", title(home))
    }

    @Test
    fun closingHomeWhileEachScreenAsksForItsListDropsTheLateAnswers() {
        rule.signIn()
        // The controller is kept so the activity can be driven through pause, stop and destroy.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val drawer = home.findViewById<NavigationView>(R.id.navigationView).menu
        for (id in listOf(R.id.side_nav_chapter, R.id.side_nav_inductive_study, R.id.side_nav_notes, R.id.side_nav_streaks, R.id.side_nav_wallpaper)) {
            drawer.performIdentifierAction(id, 0)
            // Committing each transaction at once lets every screen start before the next item is
            // chosen.
            home.supportFragmentManager.executePendingTransactions()
        }
        // The wallpaper and video pages are made when their pager is laid out.
        layOut(home.window.decorView)
        // A non-null rvVideos shows that the pager's pages exist.
        assertNotNull(home.findViewById<View>(R.id.rvVideos))
        // Each screen's answer, or the failure its cancelled request comes back as, arrives after Home has closed.
        controller.pause().stop().destroy()
        // The short sleep lets answers come back off the main thread; idling then delivers them to
        // destroyed screens, and the test passes if nothing throws.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun backAsksBeforeLeavingAndTheHeaderShowsTheUser() {
        rule.signIn()
        val home = launch(HomeActivity::class.java)
        val header = home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        // The header shows the signed-in user's first and last name, plus their initials in a
        // visible view.
        assertEquals("Ruth Moab", header.findViewById<TextView>(R.id.profileName).text.toString())
        assertEquals("RM", header.findViewById<TextView>(R.id.profileInitial).text.toString())
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.profileInitial).visibility)

        home.onBackPressed()
        var ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.confirm_back), shadowOf(ask).title.toString())
        // The negative button only dismisses, so after idling Home must still be running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        ask = ShadowAlertDialog.getLatestAlertDialog()
        // The positive button finishes Home.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }

    @Test
    fun drawerLogoutIsAnsweredAndClearsTheSessionAndColours() {
        rule.signIn()
        val db = ChasingSacredDatabase(app)
        // A saved colour lets the test check that logout clears the colour preferences.
        db.saveColorPref("note", "#FFAA00")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.side_nav_logout, 0)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.confirm_logout), shadowOf(ask).title.toString())
        shadowOf(Looper.getMainLooper()).idle()
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the button's task runs: the screen closes before the server can answer.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(home.isFinishing)
        controller.destroy()
        // Logout goes back to the splash screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The session fields are already cleared, without waiting for the server.
        assertTrue(AppPreferences(app).userId.isNullOrEmpty())
        assertTrue(AppPreferences(app).accessToken.isNullOrEmpty())
        // The note colour no longer reads back as the saved value.
        assertFalse(db.getColorForType("note") == "#FFAA00")
        // The server's answer still arrives after the screen is destroyed and shows its toast.
        awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Logged out" } }
    }

    @Test
    fun rateDialogShowsOnTheFourthDayAndItsButtonsWork() {
        rule.signIn()
        val prefs = AppPreferences(app)
        // Gives the last shown dialog that holds a rate-now button, or null.
        fun rateDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.rateNowButton) != null }
        // With the count at 3 and the last date one day back (86,400,000 ms), the first launch
        // only raises the count to 4; the second launch finds 4, shows the dialog and resets the
        // count to 0.
        prefs.rateCount = 3
        prefs.rateDialogDate = System.currentTimeMillis() - 86_400_000L
        launch(HomeActivity::class.java)
        // 600 ms gives Home time to decide whether to show the dialog.
        passTime(600)
        assertNull(rateDialog()?.takeIf { it.isShowing })
        assertEquals(4, prefs.rateCount)

        val home = launch(HomeActivity::class.java)
        passTime(600)
        val rate = rateDialog()!!
        assertTrue(rate.isShowing)
        assertEquals(0, prefs.rateCount)
        rate.findViewById<View>(R.id.rateLaterButton).performClick()
        // Later only dismisses the dialog.
        assertFalse(rate.isShowing)

        // The dialog is shown again by hand so the other button can be tried on the same dialog.
        rate.show()
        rate.findViewById<View>(R.id.rateNowButton).performClick()
        assertFalse(rate.isShowing)
        val store = shadowOf(home).nextStartedActivityForResult
        // Rate now opens this package's store listing for a result.
        assertEquals("market://details?id=" + app.packageName, store.intent.dataString)
        shadowOf(home).receiveResult(store.intent, 0, null)
        // After the store returns with result 0, showRateDialog is left set.
        assertTrue(prefs.showRateDialog)
    }
}
