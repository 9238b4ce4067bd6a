/*
 * Exercises the home screen's Bible tab against the ServerRule server. It covers the Old and New
 * Testament book lists and a book's chapter screen with its tabs and verses. It also covers
 * bookmarking a chapter and saving selected verses as a coloured note. Results are checked through
 * the server's bookmark_list and note_list replies and the app's shared book model. A second test
 * closes the screen while the book requests are still pending.
 */
package app.bible.ui

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.database.ChasingSacredDatabase
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.BibleChapterInfoActivity2
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.passTime
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BibleTest {
    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * Counts this user's Bible bookmarks on the server, reading only the first page.
     */
    private fun bibleBookmarks(userId: String) = post("bookmark_list", "userId" to userId, "bookmarkType" to "bible",
        "lastId" to "0").getAsJsonObject("content").getAsJsonArray("bookmarkList").size()

    @Test
    fun bookOpensChapterTabsWithVersesThatCanBeBookmarkedAndNoted() {
        val userId = rule.signIn()
        val home = launch(HomeActivity::class.java)
        val tabBar = home.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Back from another tab, the books are listed again.
        for (tab in listOf(R.id.nav_bible, R.id.nav_chapter, R.id.nav_bible)) { tabBar.selectedItemId = tab; passTime(250) }
        val books = awaitMain {
            home.findViewById<RecyclerView>(R.id.rvBibleOld)?.takeIf { visibleTexts(it).contains("Genesis") }
        }
        // Some visible text must start with "2". If none does, the failure message lists all the
        // texts.
        assertTrue(visibleTexts(books).toString(), visibleTexts(books).any { it.startsWith("2") })
        // Once the replies are in, each tab lists the server's books once (Genesis; John, Jude).
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // The Old list holds 1 book and the New list holds 2, so visiting the tab twice did not
        // add the books twice.
        assertEquals(listOf(1, 2), listOf(R.id.rvBibleOld, R.id.rvBibleNew).map { home.findViewById<RecyclerView>(it).adapter!!.itemCount })
        books.getChildAt(0).findViewById<View>(R.id.layoutRootView).performClick()
        // The cast fails unless the screen started by the tap is the chapter screen.
        val chapter = startedFrom(home) as BibleChapterInfoActivity2

        val tabs = chapter.findViewById<TabLayout>(R.id.tabLayout)
        awaitMain { tabs.takeIf { it.tabCount == 2 } }
        // There are two tabs, and the first is titled Chapter 1.
        assertEquals("Chapter 1", tabs.getTabAt(0)!!.text)
        val pager = chapter.findViewById<ViewPager>(R.id.viewPager)
        assertTrue(awaitMain {
            // Each poll advances the clock and lays the pager out, so the first page's verses get
            // bound.
            passTime(250)
            layOut(pager)
            visibleTexts(pager).takeIf { "In the beginning God created the heaven and the earth." in it }
        }.isNotEmpty())

        shadowOf(chapter).clickMenuItem(R.id.bookmark)
        // The first tap adds a Bible bookmark. The second tap, made once the screen knows about
        // the bookmark, removes it.
        awaitMain { bibleBookmarks(userId).takeIf { it == 1 } }
        // The screen knows the chapter is bookmarked once the reply is handled.
        awaitMain { ChasingSacred.book.chapterDetailList[0].bookmark.takeIf { it == "true" } }
        shadowOf(chapter).clickMenuItem(R.id.bookmark)
        awaitMain { bibleBookmarks(userId).takeIf { it == 0 } }

        chapter.findViewById<View>(R.id.fabEdit).performClick()
        val verses = chapter.findViewById<RecyclerView>(R.id.rvEdit)
        // On a screen one row high, with no rows kept aside (as in a long chapter), the first verse's
        // row is reused for the third once scrolled; a tap there selects the third.
        verses.setItemViewCacheSize(0)
        // The list is exactly 1080 px wide and 10 px high, so only one row fits.
        verses.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        verses.layout(0, 0, 1080, 10)
        // Selects verse 1 in the only visible row.
        verses.getChildAt(0).findViewById<View>(R.id.verseRootView).performClick()
        // Scrolls far past the end, so position 2 is bound into the reused row.
        verses.scrollBy(0, 10_000)
        verses.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.verseRootView).performClick()
        val colors = chapter.findViewById<RecyclerView>(R.id.dialogRVColor)
        layOut(colors)
        // Picks the second colour, index 1, which the saved note must carry.
        colors.getChildAt(1).findViewById<View>(R.id.colorItem).performClick()
        chapter.findViewById<View>(R.id.dialogFABSave).performClick()
        val note = awaitMain {
            // Waits until the first page of the server's notes holds a note.
            post("note_list", "userId" to userId, "lastId" to "0").getAsJsonObject("content")
                .getAsJsonArray("noteList").firstOrNull()?.asJsonObject
        }
        assertEquals("Genesis : 1", note["title"].asString)
        assertEquals("bible", note["type"].asString)
        // Verses 1 and 3, the two that were tapped, follow the chapter title. Verse 2 is absent.
        assertEquals("\nTitle : The Creation\n\nVerse 1 : In the beginning God created the heaven and the earth.\n" +
            "\nVerse 3 : And God said, Let there be light: and there was light.\n", note["description"].asString)
        assertEquals(ChasingSacredDatabase(chapter).getAllColors()[1].color, note["color"].asString)

        // The toolbar's back arrow, once edit mode has closed, leaves with the result Back gives.
        awaitMain { verses.takeIf { it.visibility != View.VISIBLE } }
        // Taps the toolbar's navigation button, which is read by reflection from its
        // mNavButtonView field.
        ReflectionHelpers.getField<View>(chapter.findViewById<Toolbar>(R.id.toolbar), "mNavButtonView").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(chapter).resultCode)
    }

    @Test
    fun leavingBeforeTheBooksArriveEndsQuietly() {
        rule.signIn()
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        screen.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_bible
        // Runs pending transactions so the Bible fragment is in the container before it is laid
        // out.
        screen.get().supportFragmentManager.executePendingTransactions()
        // Laying the pager out makes both tabs, each asking for the books.
        layOut(screen.get().findViewById(R.id.container))
        screen.pause().stop().destroy()
        // The replies (or the cancelled calls' failures) reach tabs that are gone.
        Thread.sleep(500)
        // The test passes when idling handles the late replies without an exception.
        ShadowLooper.idleMainLooper()
    }
}
