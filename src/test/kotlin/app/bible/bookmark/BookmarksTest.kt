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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {
    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    private fun bookmarked(userId: String, type: String): List<String> =
        post("bookmark_list", "userId" to userId, "bookmarkType" to type, "lastId" to "0")
            .getAsJsonObject("content").getAsJsonArray("bookmarkList").map { it.asJsonObject["uniqueId"].asString }

    private fun list(tab: Fragment): RecyclerView {
        fun find(v: View): RecyclerView? = v as? RecyclerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(tab.requireView())!!
    }

    private fun rows(list: RecyclerView): List<String> {
        layOut(list)
        return visibleTexts(list)
    }

    @Test
    fun eachTabListsPagesOpensAndRemovesTheUsersBookmarks() {
        val userId = rule.signIn()
        for (id in listOf("1", "2", "3", "4")) {
            post("manage_bookmark", "userId" to userId, "bookmarkType" to "daily_devotional", "uniqueId" to id, "bookmarkId" to "0")
        }
        for ((type, id) in listOf("bible" to "1001", "chapter" to "3", "inductive_study_guide" to "2", "wallpaper" to "3", "video" to "4")) {
            post("manage_bookmark", "userId" to userId, "bookmarkType" to type, "uniqueId" to id, "bookmarkId" to "0")
        }
        val home = launch(HomeActivity::class.java)
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.side_nav_bookmarks))
        shadowOf(Looper.getMainLooper()).idle()
        val bookmarks = home.supportFragmentManager.findFragmentById(R.id.container) as BookmarkFragment
        val tabs = bookmarks.childFragmentManager.fragments
        fun <T> tab(type: Class<T>) = tabs.first { type.isInstance(it) }

        // Each tab lists its own kind; the fourth devotional comes with the second page.
        val devotionals = list(tab(BookmarkDevotionalFragment::class.java))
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
            if (type == BookmarkBibleFragment::class.java) assertTrue(rows.toString(), "Chapter1" in rows)
        }

        // The Bible row opens its chapter.
        val bible = list(tab(BookmarkBibleFragment::class.java))
        bible.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutRootView).performClick()
        val chapter = shadowOf(home).nextStartedActivity
        assertEquals(BibleChapterInfoActivity2::class.java.name, chapter.component!!.className)
        assertEquals(1, chapter.getIntExtra("bookId", 0))
        assertEquals(1, chapter.getIntExtra("chapterId", 0))
        shadowOf(home).receiveResult(chapter, android.app.Activity.RESULT_CANCELED, null)

        // Removing from the list removes it on the server.
        devotionals.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dailyButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { rows(devotionals).takeIf { "Light for the Path" !in it } }
        assertEquals(listOf("3", "2", "1"), bookmarked(userId, "daily_devotional"))

        // Removing it in the opened screen removes the row on return.
        devotionals.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutRootView).performClick()
        val started = shadowOf(home).nextStartedActivity
        val detail = launch(DailyDevotionalDetailActivity::class.java, started)
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        awaitMain { bookmarked(userId, "daily_devotional").takeIf { "3" !in it } }
        while (!detail.isFinishing) detail.onBackPressed()
        shadowOf(home).receiveResult(started, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("The Good Shepherd", "In the Beginning"), rows(devotionals).filter { it in DEVOTIONALS })
    }

    companion object {
        private val DEVOTIONALS = setOf("In the Beginning", "The Good Shepherd", "Rest", "Light for the Path")
    }
}
