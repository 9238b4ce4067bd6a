/*
 * Drives the chapter tab end to end under Robolectric against the fake server of ServerRule: each
 * test signs in, launches HomeActivity or ChapterDetailActivity, and checks both the screen and
 * the server state, which it reads through direct posts. The chapter list is read from the shared
 * ChasingSacred.masterModel, so each wait is a block that yields null until that list or a server
 * reply reaches the wanted state. Started activities are taken from the Robolectric shadow of the
 * activity that started them and launched by hand. Results are handed back with receiveResult,
 * because nothing delivers them on its own.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.database.ChasingSacredDatabase
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.ChapterDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.MediaActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.pull
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChapterOverviewTest {
    @get:Rule
    val rule = ServerRule()

    /**
     * Posts a form straight to the fake server, outside the app, to set up or inspect what it
     * holds.
     */
    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * This list lives in the application-wide model, not in an activity, so it keeps whatever the
     * last screen or refresh put in it.
     */
    private fun chapters() = ChasingSacred.masterModel.chapterOverviewArrayList

    @Test
    fun listPagesRefreshesAndOpensDetailWithImagesBookmarkAndNote() {
        val userId = rule.signIn()
        val home = launch(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_chapter
        // The first wait needs only three chapters. The fourth arrives only after the rows are
        // laid out, so the exact check for four comes after layOut.
        val list = awaitMain { home.findViewById<RecyclerView>(R.id.rvChapterOverview)?.takeIf { chapters().size >= 3 } }
        layOut(list)
        awaitMain { chapters().takeIf { it.size == 4 } }
        assertEquals(listOf("Genesis 1", "Genesis 2", "John 1", "John 2"), chapters().map { it.title })

        // Ids run 1 to 4 in list order, so bookmarking uniqueId 3 on the server marks the third
        // row, "John 1", at index 2, which only a refresh can reveal.
        post("manage_bookmark", "userId" to userId, "bookmarkId" to "0", "bookmarkType" to "chapter", "uniqueId" to "3")
        pull(home.findViewById(R.id.swipeRefresh))
        awaitMain { chapters().takeIf { it.size >= 3 && it[2].bookmark == "true" } }

        layOut(list)
        // Tapping the second image of a row opens the media pager at that image, so the pager
        // starts on page 1.
        list.getChildAt(0).findViewById<View>(R.id.ivOverviewImg2).performClick()
        val media = shadowOf(home).nextStartedActivity
        assertEquals(MediaActivity::class.java.name, media.component!!.className)
        assertEquals(1, Robolectric.buildActivity(MediaActivity::class.java, media).setup().get()
            .findViewById<ViewPager>(R.id.vpMedia).currentItem)

        // The detail is started for a result, and the pending intent is kept so the result can be
        // handed back to home later.
        list.getChildAt(0).findViewById<View>(R.id.chapterItemRootView).performClick()
        val open = shadowOf(home).nextStartedActivityForResult
        val detail = launch(ChapterDetailActivity::class.java, open.intent)
        assertTrue(visibleTexts(detail.window.decorView).contains("The creation."))
        detail.findViewById<View>(R.id.ivOverviewImg2).performClick()
        assertEquals(1, shadowOf(detail).nextStartedActivity.getIntExtra("position", -1))

        // Bookmarking from the menu adds a second chapter bookmark next to the one for uniqueId 3,
        // so the server list holds 2.
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        awaitMain { post("bookmark_list", "userId" to userId, "bookmarkType" to "chapter", "lastId" to "0")
            .getAsJsonObject("content").getAsJsonArray("bookmarkList").takeIf { it.size() == 2 } }

        detail.onBackPressed()
        // Robolectric does not route the finished activity's result, so home is given it by hand.
        // The row's bookmark flag is then updated from that result.
        shadowOf(home).receiveResult(open.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        awaitMain { chapters()[0].bookmark.takeIf { it == "true" } }

        layOut(list)
        list.getChildAt(0).findViewById<View>(R.id.chapterItemRootView).performClick()
        val again = launch(ChapterDetailActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent)
        again.findViewById<View>(R.id.fabChapterContentEdit).performClick()
        val content = again.findViewById<EditText>(R.id.edtChapterContent)
        content.requestFocus()
        // In "The creation." the range 4 to 12 selects "creation" (the end is exclusive), which is
        // the note description checked below.
        content.setSelection(4, 12)
        // The colour at adapter position 2 is expected to match index 2 of the database's colour
        // list.
        again.findViewById<RecyclerView>(R.id.rvColor).let { layOut(it); it.getChildAt(2).findViewById<View>(R.id.colorItem).performClick() }
        // Offline, the add button leaves no loading dialog up.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = cm.activeNetworkInfo
        // A null active network makes the app see itself as offline. The original value is
        // restored before the second tap.
        shadowOf(cm).setActiveNetworkInfo(null)
        again.findViewById<View>(R.id.addBtn).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(cm).setActiveNetworkInfo(online)
        again.findViewById<View>(R.id.addBtn).performClick()
        val note = awaitMain {
            post("note_list", "userId" to userId, "lastId" to "0").getAsJsonObject("content")
                .getAsJsonArray("noteList").firstOrNull()?.asJsonObject
        }
        assertEquals("Genesis 1", note["title"].asString)
        assertEquals("creation", note["description"].asString)
        assertEquals(ChasingSacredDatabase(again).getAllColors()[2].color, note["color"].asString)

        // The first back closes the note panel for good, the second leaves.
        again.onBackPressed()
        // Lets the panel's closing run to its end before its visibility is read.
        passTime(300)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layoutEditNote).visibility)
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    @Test
    fun chapterOpenedFromBookmarksReturnsItsRowOnceUnbookmarked() {
        val userId = rule.signIn()
        // Creates the bookmark on the server first, so the detail screen can be opened with the id
        // the server returned, as the bookmarks screen would open it.
        val bookmarkId = post("manage_bookmark", "userId" to userId, "bookmarkId" to "0", "bookmarkType" to "chapter",
            "uniqueId" to "2")["bookmarkId"].asString
        val detail = launch(ChapterDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChapterDetailActivity::class.java)
            .putExtra("title", "Genesis 2").putExtra("desc", "The seventh day.").putExtra("bookmarkId", bookmarkId)
            .putExtra("bookmark", "true").putExtra("uniqueId", "2").putExtra("fromBookmark", "true").putExtra("position", "1"))
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        awaitMain { post("bookmark_list", "userId" to userId, "bookmarkType" to "chapter", "lastId" to "0")
            .getAsJsonObject("content").getAsJsonArray("bookmarkList").takeIf { it.size() == 0 } }
        // Leaves through the toolbar's navigation button, reached through the Toolbar field
        // mNavButtonView, rather than through onBackPressed.
        ReflectionHelpers.getField<View>(detail.findViewById<Toolbar>(R.id.toolbar), "mNavButtonView").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertEquals("1", shadowOf(detail).resultIntent.getStringExtra("position"))
    }

    @Test
    fun aChapterWithoutIdIsListedAndATapWhileTheListChangesIsIgnored() {
        rule.signIn()
        // Strips "id" from the chapter with id 1 in every chapter_list reply. As the check below
        // shows, the row is still listed and its id reads as an empty string.
        rule.server.rewrite = { endpoint, reply ->
            if (endpoint == "chapter_list") reply.getAsJsonObject("content").getAsJsonArray("chapterList")
                .map { it.asJsonObject }.find { it["id"].asString == "1" }?.remove("id")
        }
        val home = launch(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_chapter
        val list = awaitMain { home.findViewById<RecyclerView>(R.id.rvChapterOverview)?.takeIf { chapters().size >= 3 } }
        layOut(list)
        awaitMain { chapters().takeIf { it.size == 4 } }
        assertEquals(listOf("", "2", "3", "4"), chapters().map { it.id })

        // Back from a chapter the list is redrawn: taps before its rows are laid out again find no row.
        layOut(list)
        list.getChildAt(1).findViewById<View>(R.id.chapterItemRootView).performClick()
        val open = shadowOf(home).nextStartedActivityForResult
        val detail = launch(ChapterDetailActivity::class.java, open.intent)
        detail.onBackPressed()
        shadowOf(home).receiveResult(open.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // Drains every activity start recorded so far, so the final null check sees only starts
        // made by the two taps below.
        while (shadowOf(home).nextStartedActivity != null) Unit
        list.getChildAt(0).findViewById<View>(R.id.ivOverviewImg1).performClick()
        list.getChildAt(0).findViewById<View>(R.id.chapterItemRootView).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aPageThatComesAfterLeavingIsAskedForAgainOnReturn() {
        rule.signIn()
        val home = launch(HomeActivity::class.java)
        val bar = home.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // The server holds the first page until the list's view is gone (the fade out has ended).
        synchronized(rule.server) {
            // Executing the pending transactions makes the chapter fragment send its page request
            // while the lock is held. Switching back to home and passing 1000 ms then lets the
            // fade out end.
            bar.selectedItemId = R.id.nav_chapter
            home.supportFragmentManager.executePendingTransactions()
            bar.selectedItemId = R.id.nav_home
            passTime(1000)
        }
        // Once the lock is released, the server thread answers the held request; the sleep gives
        // it time, and idling the main looper delivers the late reply.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Returning to the tab must fetch the first page again, so the first three titles come out
        // in their normal order.
        bar.selectedItemId = R.id.nav_chapter
        awaitMain { chapters().takeIf { it.size >= 3 } }
        assertEquals(listOf("Genesis 1", "Genesis 2", "John 1"), chapters().take(3).map { it.title })
    }
}
