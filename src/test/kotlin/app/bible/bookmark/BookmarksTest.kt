/*
 * Checks the six-tab Bookmarks screen that the home drawer opens. Each tab should list the user's
 * bookmarks of its kind and page on to a fourth item. Rows should open their screens, and deleting
 * a bookmark, from the list or from the opened screen, should remove it. Bookmarks are created
 * directly through the server's manage_bookmark endpoint, and results are checked both on screen
 * and in the bookmark_list reply. KINDS ties each tab fragment to its bookmark type, delete
 * button, ids and the texts its rows show, so one loop covers every tab.
 */
package app.bible.bookmark

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.BibleChapterInfoActivity2
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.visibleTexts
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {
    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * Returns the uniqueIds the server lists for one type, in reply order, which is newest first.
     * For example, after adding 1 to 4 and deleting 4 it gives 3, 2, 1.
     */
    private fun bookmarked(userId: String, type: String): List<String> =
        post("bookmark_list", "userId" to userId, "bookmarkType" to type, "lastId" to "0")
            .getAsJsonObject("content").getAsJsonArray("bookmarkList").map { it.asJsonObject["uniqueId"].asString }

    /**
     * Searches the tab's view tree depth first and returns the first RecyclerView it meets. The !!
     * fails the test if the tab has none.
     */
    private fun list(tab: Fragment): RecyclerView {
        fun find(v: View): RecyclerView? = v as? RecyclerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(tab.requireView())!!
    }

    /**
     * Laying the list out first makes the visible texts follow the adapter's latest data.
     */
    private fun rows(list: RecyclerView): List<String> {
        layOut(list)
        return visibleTexts(list)
    }

    /** Opens Bookmarks from the drawer and gives its six tabs. */
    private fun openBookmarks(home: HomeActivity): List<Fragment> {
        // Executing the pending transactions places BookmarkFragment in the container before it is
        // looked up.
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.side_nav_bookmarks))
        home.supportFragmentManager.executePendingTransactions()
        val bookmarks = home.supportFragmentManager.findFragmentById(R.id.container) as BookmarkFragment
        // Laying the pager out makes its pages, each asking for its list.
        layOut(bookmarks.requireView())
        // The tests do not rely on the order of these child fragments, so tabs are always found by
        // class.
        return bookmarks.childFragmentManager.fragments
    }

    @Test
    fun eachTabListsPagesOpensAndRemovesTheUsersBookmarks() {
        val userId = rule.signIn()
        // Four devotionals are needed because the fourth arrives only with the second page.
        for (id in listOf("1", "2", "3", "4")) {
            post("manage_bookmark", "userId" to userId, "bookmarkType" to "daily_devotional", "uniqueId" to id, "bookmarkId" to "0")
        }
        // Adds one bookmark of every other kind, each with the text its row should show checked
        // below.
        for ((type, id) in listOf("bible" to "1001", "chapter" to "3", "inductive_study_guide" to "2", "wallpaper" to "3", "video" to "4")) {
            post("manage_bookmark", "userId" to userId, "bookmarkType" to type, "uniqueId" to id, "bookmarkId" to "0")
        }
        val home = launch(HomeActivity::class.java)
        val tabs = openBookmarks(home)
        fun <T> tab(type: Class<T>) = tabs.first { type.isInstance(it) }

        // Each tab lists its own kind; the fourth devotional comes with the second page.
        val devotionals = list(tab(BookmarkDevotionalFragment::class.java))
        // Texts that are not devotional titles are filtered out. Ids 4, 3, 2, 1 appear newest
        // first.
        assertEquals(
            listOf("Light for the Path", "Rest", "The Good Shepherd", "In the Beginning"),
            awaitMain { rows(devotionals).filter { it in DEVOTIONALS }.takeIf { it.size == 4 } },
        )
        for ((type, title) in listOf(
            BookmarkBibleFragment::class.java to "Genesis", BookmarkChapterFragment::class.java to "John 1",
            BookmarkInductiveStudyGuideFragment::class.java to "Interpretation",
            BookmarkWallpaperFragment::class.java to "Sea", BookmarkVideosFragment::class.java to "Creation",
        )) {
            val rows = awaitMain { rows(list(tab(type))).takeIf { title in it } }
            // The row for Bible bookmark 1001 shows both its book and its chapter.
            if (type == BookmarkBibleFragment::class.java) assertTrue(rows.toString(), "Chapter1" in rows)
        }

        // The Bible row opens its chapter.
        val bible = list(tab(BookmarkBibleFragment::class.java))
        bible.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutRootView).performClick()
        val chapter = shadowOf(home).nextStartedActivity
        assertEquals(BibleChapterInfoActivity2::class.java.name, chapter.component!!.className)
        // Bookmark 1001 opens book 1, chapter 1.
        assertEquals(1, chapter.getIntExtra("bookId", 0))
        assertEquals(1, chapter.getIntExtra("chapterId", 0))
        // Closes the chapter screen with a cancelled result so the home screen is not left waiting
        // for it.
        shadowOf(home).receiveResult(chapter, android.app.Activity.RESULT_CANCELED, null)

        // Removing from the list removes it on the server.
        devotionals.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dailyButton).performClick()
        // Row 0 was Light for the Path (id 4). Confirming the dialog opened by its delete button
        // removes that bookmark.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { rows(devotionals).takeIf { "Light for the Path" !in it } }
        assertEquals(listOf("3", "2", "1"), bookmarked(userId, "daily_devotional"))

        // Removing it in the opened screen removes the row on return.
        devotionals.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutRootView).performClick()
        // The tapped row is now Rest (id 3), which the detail screen then unbookmarks.
        val started = shadowOf(home).nextStartedActivity
        val detail = launch(DailyDevotionalDetailActivity::class.java, started)
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        awaitMain { bookmarked(userId, "daily_devotional").takeIf { "3" !in it } }
        // Back may need more than one press before the screen finishes.
        while (!detail.isFinishing) detail.onBackPressed()
        shadowOf(home).receiveResult(started, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // Idling runs the list update triggered by the result before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("The Good Shepherd", "In the Beginning"), rows(devotionals).filter { it in DEVOTIONALS })
    }

    @Test
    fun eachTabPagesOnAndADeleteAnsweredLateRemovesItsOwnRow() {
        val userId = rule.signIn()
        for (kind in KINDS) for (id in kind.ids) {
            post("manage_bookmark", "userId" to userId, "bookmarkType" to kind.type, "uniqueId" to id, "bookmarkId" to "0")
        }
        val tabs = openBookmarks(launch(HomeActivity::class.java))
        for (kind in KINDS) {
            val list = list(tabs.first { kind.tab.isInstance(it) })
            // Waits, laying the list out on each poll, until the adapter holds exactly count rows.
            fun shown(count: Int) = awaitMain { list.takeIf { layOut(it); it.adapter!!.itemCount == count } }
            // Taps the delete button of the row at that position, which only opens a dialog.
            fun delete(row: Int) = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(kind.button).performClick()
            // The fourth, oldest bookmark comes with the second page.
            shown(4)
            // The newest is deleted; the next one's dialog is confirmed once that reply is in.
            delete(0)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // This dialog is for row 1 as it stood before the first reply, which is id 3. After
            // that reply, position 1 holds id 2, yet confirming must still remove id 3 and leave
            // ids 2 and 1.
            delete(1)
            shown(3)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shown(2)
            // For ids 1 to 4, this leaves ["2", "1"], newest first.
            assertEquals(kind.ids.take(2).reversed(), bookmarked(userId, kind.type))
            // The text tied to id 2 stays and the text tied to id 3 is gone. On failure, the
            // message names the type and the rows.
            assertTrue(kind.type + rows(list), kind.kept in rows(list) && kind.gone !in rows(list))
        }
    }

    @Test
    fun bookmarksThatComeWithoutAnIdAreListed() {
        val userId = rule.signIn()
        for (kind in KINDS) {
            // Adds one bookmark per kind, using its oldest id, whose row shows kind.first.
            post("manage_bookmark", "userId" to userId, "bookmarkType" to kind.type, "uniqueId" to kind.ids[0], "bookmarkId" to "0")
        }
        // The server answers "id": null for each of them.
        for (bookmark in ReflectionHelpers.getField<List<Any>>(rule.server, "bookmarks")) ReflectionHelpers.setField(bookmark, "id", null)
        val tabs = openBookmarks(launch(HomeActivity::class.java))
        for (kind in KINDS) {
            val list = list(tabs.first { kind.tab.isInstance(it) })
            // Each tab must still show that row even though the id is missing.
            awaitMain { rows(list).takeIf { kind.first in it } }
        }
    }

    @Test
    fun leavingBeforeTheListsArriveEndsQuietly() {
        rule.signIn()
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The tabs are laid out and have asked for their lists before the screen is destroyed.
        openBookmarks(screen.get())
        screen.pause().stop().destroy()
        // The replies (or the cancelled calls' failures) reach tabs that are gone.
        Thread.sleep(500)
        // The test passes when idling delivers the late replies without an exception.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A tab with its bookmark kind, delete button and four item ids (oldest first), and a text only the first, second and third's rows show. */
    private class Kind(
        val tab: Class<out Fragment>, val type: String, val button: Int, val ids: List<String>,
        val first: String, val kept: String, val gone: String,
    )

    companion object {
        /**
         * Ids run oldest first. The video tab uses the same delete button id as the wallpaper tab.
         */
        private val KINDS = listOf(
            Kind(BookmarkDevotionalFragment::class.java, "daily_devotional", R.id.dailyButton, listOf("1", "2", "3", "4"),
                "In the Beginning", "The Good Shepherd", "Rest"),
            Kind(BookmarkBibleFragment::class.java, "bible", R.id.bibleButton, listOf("1001", "1002", "43001", "43002"),
                "Genesis", "Chapter2", "John"),
            Kind(BookmarkChapterFragment::class.java, "chapter", R.id.chapterButton, listOf("1", "2", "3", "4"),
                "Genesis 1", "Genesis 2", "John 1"),
            Kind(BookmarkInductiveStudyGuideFragment::class.java, "inductive_study_guide", R.id.chapterOverviewIcon,
                listOf("1", "2", "3", "4"), "Observation", "Interpretation", "Application"),
            Kind(BookmarkWallpaperFragment::class.java, "wallpaper", R.id.bookmarkWallpaperIcon, listOf("1", "2", "3", "4"),
                "Morning", "Evening", "Sea"),
            Kind(BookmarkVideosFragment::class.java, "video", R.id.bookmarkWallpaperIcon, listOf("1", "2", "3", "4"),
                "Welcome", "Prayer", "Psalm 23"),
        )
        /**
         * Every devotional title, used to pick devotional rows out from the other texts in a list.
         */
        private val DEVOTIONALS = setOf("In the Beginning", "The Good Shepherd", "Rest", "Light for the Path")
    }
}
