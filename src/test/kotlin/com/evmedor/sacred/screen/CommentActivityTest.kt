/*
 * Drives CommentActivity end to end against the fake server. It seeds comments, then lists, adds,
 * edits and deletes them through the screen, checking both the rows shown and the server's own
 * list. The server's state is read by posting get_comments directly. The screen's state is read
 * through shownTexts and shownRow over the message views of the comment list. Steps run in a fixed
 * order, and each waits with awaitMain until the server or the screen shows the expected change
 * before the next begins.
 */
package com.evmedor.sacred.screen

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.network.request.HttpClientFactory
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.comment.shownRow
import com.evmedor.sacred.screen.comment.shownTexts
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.pull
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class CommentActivityTest {

    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * Asks the server directly for the comment texts on daily_devotional item 4, as seen by the
     * given user, to confirm what the screen sent.
     */
    private fun serverComments(user: String) = post(
        "get_comments", "commentType" to "daily_devotional", "uniqueId" to "4", "lastId" to "0", "firstId" to "0", "userId" to user,
    ).getAsJsonObject("content").getAsJsonArray("commentsList").map { it.asJsonObject["comment"].asString }

    private fun shown(screen: Activity) = shownTexts(screen, R.id.rvComment, R.id.commentMsg)

    /**
     * Also used on its own as a check that a row showing the text is on screen.
     */
    private fun row(screen: Activity, text: String): View = shownRow(screen, R.id.rvComment, R.id.commentMsg, text)

    /** Opens the row's AppCompat popup menu and taps [item] in the list the popup window shows. */
    private fun menu(screen: Activity, anchor: View, item: Int) {
        anchor.performClick()
        ShadowLooper.idleMainLooper()
        // Searches the view tree depth first for the first ListView; this is how the popup's item
        // list is found.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val views = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views
        // The popup is the newest window, so the windows are searched starting from the last one
        // added.
        val menu = views.reversed().firstNotNullOf { list(it) }
        // The item's position is found by its itemId rather than fixed, so reordering the menu
        // does not break the tap.
        menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }, 0)
    }

    @Test
    fun olderCommentScreenListsAddsEditsAndDeletesThroughItsCacheAndTheServer() {
        val me = rule.signIn()
        // Second is newer than First, and both older than what is written on the screen.
        listOf("First", "Second").forEachIndexed { i, it ->
            rule.server.clock = Clock.fixed(LocalDate.of(2024, 1, 1).atTime(9, i).toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
            post("manage_comment", "userId" to me, "commentId" to "0", "parentCommentId" to "0", "commentType" to "daily_devotional",
                "comment" to it, "action" to "add", "uniqueId" to "4")
        }
        // Restored before the screen opens, so comments written through the screen get the current
        // time.
        rule.server.clock = Clock.systemDefaultZone()
        // A commentCount of 2 matches the two seeded comments.
        val screen = launch(CommentActivity::class.java, Intent(RuntimeEnvironment.getApplication(), CommentActivity::class.java)
            .putExtra("uniqueId", "4").putExtra("commentSubTitle", "Light for the Path").putExtra("commentCount", 2))
        // With nothing cached, opening fetches the first page.
        row(screen, "First")
        row(screen, "Second")

        screen.findViewById<EditText>(R.id.writeComment).setText("Amen")
        screen.findViewById<View>(R.id.tvPost).performClick()
        // Posting is asynchronous, so the test waits until the server lists the new comment before
        // looking for its row.
        awaitMain { serverComments(me).takeIf { "Amen" in it } }
        row(screen, "Amen")

        // Another comment deleted while one is chosen for editing: the edit still reaches the one chosen.
        menu(screen, row(screen, "Second").findViewById(R.id.commentMenu), R.id.edit)
        menu(screen, row(screen, "First").findViewById(R.id.commentMenu), R.id.delete)
        // Delete asks for confirmation, and only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { serverComments(me).takeIf { "First" !in it } }
        awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Comment deleted" } }
        awaitMain { shown(screen).takeIf { "First" !in it && it.isNotEmpty() } }
        screen.findViewById<EditText>(R.id.writeComment).setText("Second of all")
        screen.findViewById<View>(R.id.tvPost).performClick()
        // The edit replaces Second on the server rather than adding a new comment, so the old text
        // must be gone.
        awaitMain { serverComments(me).takeIf { "Second of all" in it && "Second" !in it } }
        row(screen, "Second of all")

        // A pull that cannot reach the server stops its spinner.
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Nothing listens on local port 1, so this refresh cannot connect.
        HttpClientFactory.baseUrl = "http://127.0.0.1:1/api/"
        pull(swipe)
        awaitMain { swipe.isRefreshing.takeIf { !it } }
        // Points back at the rule's server before the next pull.
        HttpClientFactory.baseUrl = rule.server.baseUrl
        // The count is the server's, as of the last fetch of the list.
        pull(swipe)
        awaitMain { swipe.isRefreshing.takeIf { !it } }
        awaitMain { shown(screen).takeIf { it.containsAll(listOf("Second of all", "Amen")) } }

        screen.onBackPressed()
        // Worked count: First, Second and Amen make 3, deleting First leaves 2, and editing Second
        // keeps 2. Back hands that count out in the result intent.
        assertEquals(2, shadowOf(screen).resultIntent.getIntExtra("commentCount", 0))
    }
}
