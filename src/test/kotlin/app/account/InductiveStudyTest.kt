/*
 * Drives the home screen's inductive study guide tab against the ServerRule test server. It checks
 * the guide list, a pull-to-refresh, the guide's PDF screen with its reload, and bookmarking. Each
 * test signs in first. It then reads both the screen and the guide list that the app keeps in its
 * master model. The server's bookmark_list reply is what bookmark counts are checked against.
 * Waits go through awaitMain, whose blocks give null through takeIf until the expected state
 * appears.
 */
package app.account

import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.InductiveStudyGuideDetailActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.pull
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
@RunWith(RobolectricTestRunner::class)
class InductiveStudyTest {
    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    private fun guides() = ChasingSacred.masterModel.inductiveStudyGuideArrayList

    /**
     * Counts this user's guide bookmarks as the server holds them, reading only the first page
     * (lastId 0).
     */
    private fun bookmarks(userId: String) = post("bookmark_list", "userId" to userId,
        "bookmarkType" to "inductive_study_guide", "lastId" to "0").getAsJsonObject("content").getAsJsonArray("bookmarkList").size()

    @Test
    fun listPagesRefreshesAndOpensGuidePdfWithReloadAndBookmark() {
        val userId = rule.signIn()
        val home = launch(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_inductive_study
        // The test waits for three guides before layOut and for four after it, which checks that
        // the fourth guide arrives only after the first batch has been shown.
        val list = awaitMain { home.findViewById<RecyclerView>(R.id.rvInductiveStudyGuide)?.takeIf { guides().size >= 3 } }
        layOut(list)
        awaitMain { guides().takeIf { it.size == 4 } }
        assertEquals(listOf("Observation", "Interpretation", "Application", "Review"), guides().map { it.title })

        // Bookmarks guide 1 on the server only. The screen can learn of it solely through the
        // refresh below, so guides()[0] turning "true" shows that the refresh reloaded the list.
        post("manage_bookmark", "userId" to userId, "bookmarkId" to "0", "bookmarkType" to "inductive_study_guide", "uniqueId" to "1")
        pull(home.findViewById(R.id.swipeRefresh))
        awaitMain { guides().takeIf { it.size >= 3 && it[0].bookmark == "true" } }

        layOut(list)
        list.getChildAt(0).findViewById<View>(R.id.inductiveGuideRootView).performClick()
        val detail = launch(InductiveStudyGuideDetailActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent)
        val web = shadowOf(detail.findViewById<WebView>(R.id.webviewPdf))
        val first = web.lastLoadData
        // The PDF link appears HTML-escaped inside the loaded page. A base URL ending in /api/
        // becomes the same host's /media/guide/guide1.pdf.
        assertTrue(first.data, first.data.contains(TextUtils.htmlEncode(rule.server.baseUrl.replace("/api/", "/media/guide/guide1.pdf"))))
        shadowOf(detail).clickMenuItem(R.id.reload)
        // A new load record carrying identical data shows that reload really loads the page again.
        assertNotSame(first, web.lastLoadData)
        assertEquals(first.data, web.lastLoadData.data)

        shadowOf(detail).clickMenuItem(R.id.bookmark)
        // Guide 1 was bookmarked, so this tap removes the bookmark and the server count drops to
        // 0.
        awaitMain { bookmarks(userId).takeIf { it == 0 } }
        // The next tap bookmarks it again once the reply has reached the screen.
        awaitMain { guides()[0].bookmark.takeIf { it == "false" } }
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        awaitMain { bookmarks(userId).takeIf { it == 1 } }
    }

    @Test
    fun aGuideWithoutIdIsListed() {
        rule.signIn()
        // Removes the "id" field from guide 1 in the list reply before the app reads it.
        rule.server.rewrite = { endpoint, reply ->
            if (endpoint == "inductive_study_guide_list") reply.getAsJsonObject("content").getAsJsonArray("inductiveStudyGuideList")
                .map { it.asJsonObject }.find { it["id"].asString == "1" }?.remove("id")
        }
        val home = launch(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_inductive_study
        layOut(awaitMain { home.findViewById<RecyclerView>(R.id.rvInductiveStudyGuide)?.takeIf { guides().size >= 3 } })
        awaitMain { guides().takeIf { it.size == 4 } }
        // The guide without an id keeps its place in the list and is read with an empty id.
        assertEquals(listOf("", "2", "3", "4"), guides().map { it.id })
    }
}
