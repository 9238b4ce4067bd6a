/*
 * Tests the daily devotional grid on HomeActivity and the DailyDevotionalDetailActivity it opens,
 * under Robolectric against the fake server of ServerRule. Every test signs in before launching
 * home. The list is checked either by the texts visible on screen or through the shared
 * ChasingSacred.masterModel list, and the server state through direct posts. Waits are blocks that
 * yield null until the wanted state appears, and the detail's result is handed back to home by
 * hand with receiveResult.
 */
package app.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.pull
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.visibleTexts
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyDevotionalFragmentTest {

    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * Keeps only the four known titles from the grid's visible texts, so dates and other labels do
     * not count, and screen order is kept.
     */
    private fun titles(home: Activity) = visibleTexts(home.findViewById(R.id.rvDailyDevotional))
        .filter { it in listOf("Light for the Path", "Rest", "The Good Shepherd", "In the Beginning") }

    @Test
    fun homeListsAllPagesRefreshesOnPullAndShowsTheUnreadCountOnTheBadge() {
        val user = rule.signIn()
        val home = launch(HomeActivity::class.java)
        // The server's pages hold 3: the fourth comes from the page the last row's binding asks for.
        awaitMain { titles(home).takeIf { it.size == 4 } }
        assertEquals(listOf("Light for the Path", "Rest", "The Good Shepherd", "In the Beginning"), titles(home))
        // The unread counter comes with the first page, at offset 0, and the badge must show
        // exactly that number as text.
        val unread = post("daily_devotional_list", "userId" to user, "offset" to "0")
            .getAsJsonObject("content")["unreadCounter"].asInt
        assertTrue(unread > 0)
        assertEquals(unread.toString(), (home as HomeActivity).toolbarNotificationCounter.text.toString())

        // Pull to refresh: the list is fetched again from the first page, not appended.
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        pull(swipe)
        awaitMain { titles(home).takeIf { it.size == 4 } }
        // Exactly 4 after the refresh means the list was replaced: appending would have given 8.
        assertEquals(4, ChasingSacred.masterModel.dailyDevotionalArrayList.size)
    }

    @Test
    fun offlineTheGridSaysSoAndAsksNothing() {
        rule.signIn()
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        // Clearing the shared list ensures nothing left over from earlier is shown, so the grid
        // can only show the offline message and the waiting text.
        ChasingSacred.masterModel.dailyDevotionalArrayList.clear()
        val home = launch(HomeActivity::class.java)
        val texts = visibleTexts(home.window.decorView)
        // The failure message carries the whole list of visible texts.
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.err_no_connection)))
        assertTrue(texts.contains(home.getString(R.string.please_wait_)))
    }

    @Test
    fun withNoDevotionalsOnTheServerTheGridSaysSo() {
        rule.signIn()
        // Reaches the server's private content field by reflection. An empty "dailyDevotionals"
        // array makes every devotional list reply empty.
        val content = rule.server.javaClass.getDeclaredField("content").apply { isAccessible = true }.get(rule.server) as JsonObject
        content.add("dailyDevotionals", com.google.gson.JsonArray())
        val home = launch(HomeActivity::class.java)
        awaitMain { visibleTexts(home.window.decorView).takeIf { home.getString(R.string.empty_daily_devotional) in it } }
    }

    @Test
    fun closingHomeWhileAReadIsSentDropsItsAnswer() {
        rule.signIn()
        // The controller is kept so the activity can be paused, stopped and destroyed later in the
        // test.
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        awaitMain { titles(home).takeIf { it.size == 4 } }
        home.findViewById<RecyclerView>(R.id.rvDailyDevotional).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.clDailyDevotionalItem).performClick()
        val detail = startedFrom(home) as DailyDevotionalDetailActivity
        detail.onBackPressed()
        // Handing back the detail's result is what sends the read request whose answer is then
        // dropped.
        shadowOf(home).receiveResult(detail.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // Home closes while the read is on its way: its request is cancelled and comes back as a failure.
        screen.pause().stop().destroy()
        // The sleep gives the server thread time to answer, and idling the main looper delivers
        // that answer, now a failure.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Even though the request failed, the first row in the shared list still shows as read.
        assertEquals("1", ChasingSacred.masterModel.dailyDevotionalArrayList[0].isPostRead)
    }

    @Test
    fun devotionalOpensWithItsTextsIsBookmarkedSharedAndNoted() {
        val user = rule.signIn()
        val home = launch(HomeActivity::class.java)
        awaitMain { titles(home).takeIf { it.size == 4 } }
        val rv = home.findViewById<RecyclerView>(R.id.rvDailyDevotional)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clDailyDevotionalItem).performClick()
        val detail = startedFrom(home) as DailyDevotionalDetailActivity
        val shown = visibleTexts(detail.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Thy word is a lamp unto my feet.", "Psalm 119:105", "Lord, guide my steps today.")))
        // The shown date is checked only by its year and its short month name appearing in the
        // same text.
        assertTrue(shown.toString(), shown.any { it.contains("2024") && it.contains("Jan") })

        // Lists the uniqueIds of the daily_devotional bookmarks held on the server.
        fun bookmarks() = post("bookmark_list", "userId" to user, "bookmarkType" to "daily_devotional", "lastId" to "0")
            .getAsJsonObject("content").getAsJsonArray("bookmarkList").map { it.asJsonObject["uniqueId"].asString }
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        // The first row is the devotional with id 4, the same id the read check below looks for.
        awaitMain { bookmarks().takeIf { it == listOf("4") } }
        // The next tap removes it once the reply has reached the screen.
        awaitMain { ChasingSacred.masterModel.dailyDevotionalArrayList[0].bookmark.takeIf { it == "true" } }
        shadowOf(detail).clickMenuItem(R.id.bookmark)
        awaitMain { bookmarks().takeIf { it.isEmpty() } }

        shadowOf(detail).clickMenuItem(R.id.share)
        val share = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Thy word is a lamp unto my feet."))

        // The note button opens the note bar and lets the texts be selected; the selection, a colour
        // and the add button make the note.
        detail.findViewById<View>(R.id.fabDailyDevotionalDetail).performClick()
        val quote = detail.findViewById<android.widget.EditText>(R.id.edtQuote)
        quote.requestFocus()
        // The range 0 to 8 of the quote selects "Thy word", which must come back as the note
        // description.
        quote.setSelection(0, 8)
        awaitMain { detail.findViewById<View>(R.id.layoutEditNote).takeIf { it.isShown } }
        val colours = detail.findViewById<RecyclerView>(R.id.rvColor)
        layOut(colours)
        colours.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.colorItem).performClick()
        // The colour is read back from the database after the tap, so the tap has to store the
        // choice for the daily_devotional type.
        val chosen = app.database.ChasingSacredDatabase(detail).getColorForType("daily_devotional")
        // Offline, the add button leaves no loading dialog up.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        detail.findViewById<View>(R.id.bookmarkAdd).performClick()
        // The progress dialog must exist at this point, because it is dereferenced directly.
        assertFalse(detail.progressDialog!!.isShowing)
        shadowOf(cm).setActiveNetworkInfo(online)
        detail.findViewById<View>(R.id.bookmarkAdd).performClick()
        val note = awaitMain {
            post("note_list", "userId" to user, "lastId" to "0").getAsJsonObject("content").getAsJsonArray("noteList")
                .firstOrNull()?.asJsonObject
        }
        assertEquals("Thy word", note["description"].asString)
        assertEquals("daily_devotional", note["type"].asString)
        assertEquals(chosen, note["color"].asString)

        // Coming back (the first back closes the note bar) marks it read on the server and in the list.
        detail.onBackPressed()
        detail.onBackPressed()
        shadowOf(home).receiveResult(detail.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // Waits until the server's first page reports devotional 4 with isRead "1", then checks
        // that the local list agrees.
        awaitMain {
            post("daily_devotional_list", "userId" to user, "offset" to "0").getAsJsonObject("content")
                .getAsJsonArray("dailyDevotionalList").map { it.asJsonObject }.first { it["id"].asString == "4" }
                .takeIf { it["isRead"].asString == "1" }
        }
        assertEquals("1", ChasingSacred.masterModel.dailyDevotionalArrayList[0].isPostRead)
    }
}
