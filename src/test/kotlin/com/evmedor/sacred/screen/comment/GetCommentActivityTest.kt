/*
 * Exercises the comment screen against the ServerRule test server. It lists and pages the comments
 * on devotional 4, writes, likes, edits, replies to and deletes them, and hands the count back to
 * the devotional detail screen. Helpers post raw form requests through the rule, both to seed
 * comments and to read back the server's view, so each action on screen is also checked on the
 * server. Rows are found by scrolling the RecyclerView one position at a time and forcing a
 * layout, since only bound rows have view holders. Each test is one long sequence in which every
 * step relies on the state the previous steps left.
 */
package com.evmedor.sacred.screen.comment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evmedor.sacred.R
import com.evmedor.sacred.model.DailyDevotional
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.startedFrom
import com.evmedor.sacred.testing.visibleTexts
import com.evmedor.sacred.testing.pull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GetCommentActivityTest {

    @get:Rule
    val rule = ServerRule()

    private fun post(endpoint: String, vararg form: Pair<String, String>) = rule.post(endpoint, *form)

    /**
     * Adds a comment on devotional 4 with action add, at the top level when parent is "0" or as a
     * reply to the given comment id; the reply's content carries the new commentId, which the
     * tests keep for addressing replies.
     */
    private fun comment(user: String, text: String, parent: String = "0") = post(
        "manage_comment", "userId" to user, "commentId" to "0", "parentCommentId" to parent,
        "commentType" to "daily_devotional", "comment" to text, "action" to "add", "uniqueId" to "4",
    )

    /** The server's comments on devotional 4 as the user sees them: text to isLiked. */
    private fun serverComments(user: String, parent: String? = null): Map<String, Int> {
        // Top-level comments come from get_comments and the replies to a parent from
        // Get_comment_replies; both answer with a commentsList whose entries give the text and
        // isLiked as seen by user.
        val reply = if (parent == null) post(
            "get_comments", "commentType" to "daily_devotional", "uniqueId" to "4", "lastId" to "0", "firstId" to "0", "userId" to user,
        ) else post("Get_comment_replies", "commentType" to "daily_devotional", "commentId" to parent, "lastId" to "0", "firstId" to "0", "userId" to user)
        // Entries are keyed by text, so two comments with the same text collapse into one key
        // holding the later entry's isLiked; the tests keep every text unique for this reason.
        return reply.getAsJsonObject("content").getAsJsonArray("commentsList")
            .associate { it.asJsonObject["comment"].asString to it.asJsonObject["isLiked"].asInt }
    }

    /** The row showing [text], scrolled into view. */
    private fun row(screen: Activity, text: String): View = shownRow(screen, R.id.rvComments, R.id.tvCommentDesc, text)

    /**
     * The same box and send button serve new comments, replies and edits; which one is posted
     * depends on whether a reply or an edit was chosen beforehand.
     */
    private fun write(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.edtComment).setText(text)
        screen.findViewById<View>(R.id.ivPostComment).performClick()
    }

    /**
     * Opens the overflow popup from its anchor and calls the popup's listener with the chosen
     * item, just as a tap on that item would.
     */
    private fun menu(anchor: View, item: Int) {
        anchor.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /**
     * Presses the positive button of the latest alert dialog, which confirms a delete.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun commentsAreListedPagedWrittenLikedRepliedToAndTheCountGoesBackToTheDevotional() {
        // A second account writes the four seeded comments; ids maps each text to the commentId
        // the server gave it.
        val other = post("sign_up", "firstName" to "Naomi", "email" to "naomi@example.org", "password" to "pw").getAsJsonObject("content")["userId"].asString
        val me = rule.signIn()
        val ids = listOf("First", "Second", "Third", "Fourth").associateWith { comment(other, it).getAsJsonObject("content")["commentId"].asString }

        // The detail screen gets commentCount 4 and the test server's base URL; its preview is
        // expected to show the newest comment, Fourth.
        val model = DailyDevotional(
            "4", "Light for the Path", "devotional4.png", "600", "400", "2024-01-04 00:00:00",
            "Thy word is a lamp unto my feet.", "Psalm 119:105", "Lord, guide my steps today.", "false", "0", "4", "0",
        )
        val detail = launch(DailyDevotionalDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DailyDevotionalDetailActivity::class.java)
            .putExtra("model", model as Parcelable).putExtra("url", rule.server.baseUrl).putExtra("commentCount", 4))
        awaitMain { detail.findViewById<TextView>(R.id.commentMessage).text.toString().takeIf { it == "Fourth" } }
        detail.findViewById<View>(R.id.layoutComment).performClick()
        val screen = startedFrom(detail) as GetCommentActivity

        // A page holds 3; the oldest comes with the next page, asked for when the last row is bound.
        listOf("Fourth", "Third", "Second", "First").forEach { row(screen, it) }
        // With a page size of 3, Fourth, Third and Second come in the first page and First arrives
        // only after the last row is bound.
        assertEquals(listOf("Fourth", "Third", "Second", "First"), shownTexts(screen, R.id.rvComments, R.id.tvCommentDesc))
        // Once every page has come, the list asks no more: the spinner stays down.
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.srlComments)
        awaitMain { swipe.isRefreshing.takeIf { !it } }
        // The pause and the idle give any late page request time to start; a spinner that is still
        // down shows that none was made.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertFalse(swipe.isRefreshing)

        // A comment the server refuses (only spaces) shows its message and adds no row; the screen goes on.
        write(screen, "   ")
        awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Comment is required" } }
        // The refused comment leaves the four rows exactly as they were.
        assertEquals(listOf("Fourth", "Third", "Second", "First"), shownTexts(screen, R.id.rvComments, R.id.tvCommentDesc))

        // Rows added here carry the server's id: liked and edited at once.
        write(screen, "Amen")
        row(screen, "Amen")
        write(screen, "Hallelujah")
        row(screen, "Hallelujah")
        // Both comments are on the server as seen by the signed-in user, not only on screen.
        assertTrue(serverComments(me).keys.containsAll(listOf("Amen", "Hallelujah")))

        // Two taps toggle the like: the server's isLiked goes to 1 and then back to 0.
        row(screen, "Amen").findViewById<View>(R.id.ivCommentLike).performClick()
        awaitMain { serverComments(me)["Amen"]?.takeIf { it == 1 } }
        row(screen, "Amen").findViewById<View>(R.id.ivCommentLike).performClick()
        awaitMain { serverComments(me)["Amen"]?.takeIf { it == 0 } }

        // A menu opened on another comment and closed leaves the edit on the comment chosen.
        menu(row(screen, "Amen").findViewById(R.id.ivCommentMore), R.id.edit)
        row(screen, "Hallelujah").findViewById<View>(R.id.ivCommentMore).performClick()
        ShadowPopupMenu.getLatestPopupMenu().dismiss()
        // The edit replaces the text on the server, so the old text is gone and the new one
        // present.
        write(screen, "Amen indeed")
        row(screen, "Amen indeed")
        awaitMain { serverComments(me).takeIf { "Amen indeed" in it && "Amen" !in it } }

        // The reply is posted with Second's server id as its parent, which is what the replies
        // query below asks for.
        row(screen, "Second").findViewById<View>(R.id.tvCommentReply).performClick()
        write(screen, "So true")
        val parent = ids.getValue("Second")
        awaitMain { serverComments(me, parent).takeIf { "So true" in it } }

        // View the replies, hide them and view them again; reply again, like it and edit it at once, then delete both.
        val replies = { row(screen, "Second").findViewById<RecyclerView>(R.id.rvCommentsReplies) }
        val viewAll = { row(screen, "Second").findViewById<View>(R.id.tvCommentViewAllReply) }
        // Yields the first bound child of the replies list once that list is visible and filled,
        // which is the newest reply.
        val shownReply = { awaitMain { replies().takeIf { it.isShown && it.childCount > 0 }?.getChildAt(0) } }
        viewAll().performClick()
        shownReply()
        // A second tap hides the replies and a third shows them again, refetched, now with So true
        // first.
        viewAll().performClick()
        awaitMain { replies().takeIf { !it.isShown } }
        viewAll().performClick()
        assertEquals("So true", shownReply().findViewById<TextView>(R.id.tvReplyDesc).text.toString())
        row(screen, "Second").findViewById<View>(R.id.tvCommentReply).performClick()
        write(screen, "Indeed")
        awaitMain { shownReply().takeIf { it.findViewById<TextView>(R.id.tvReplyDesc).text.toString() == "Indeed" } }
        shownReply().findViewById<View>(R.id.ivReplyLike).performClick()
        // The like on the new reply reaches the server under Second.
        awaitMain { serverComments(me, parent)["Indeed"]?.takeIf { it == 1 } }
        menu(shownReply().findViewById(R.id.ivReplyMore), R.id.edit)
        write(screen, "Indeed so")
        awaitMain { serverComments(me, parent).takeIf { "Indeed so" in it && "Indeed" !in it } }
        assertEquals("Indeed so", shownReply().findViewById<TextView>(R.id.tvReplyDesc).text.toString())
        // After the edit the box writes a new comment; the edited reply is still liked.
        write(screen, "Praise")
        // Seven rows: the four seeded, Amen indeed, Hallelujah and Praise.
        awaitMain { screen.findViewById<RecyclerView>(R.id.rvComments).adapter?.itemCount?.takeIf { it == 7 } }
        shownReply().findViewById<View>(R.id.ivReplyLike).performClick()
        awaitMain { serverComments(me, parent)["Indeed so"]?.takeIf { it == 0 } }
        // Two deletes of the newest reply remove Indeed so and then So true; once none are left,
        // the view-all link hides.
        menu(shownReply().findViewById(R.id.ivReplyMore), R.id.delete)
        confirm()
        awaitMain { serverComments(me, parent).takeIf { it.keys == setOf("So true") } }
        menu(shownReply().findViewById(R.id.ivReplyMore), R.id.delete)
        confirm()
        awaitMain { serverComments(me, parent).takeIf { it.isEmpty() } }
        awaitMain { viewAll().takeIf { !it.isShown } }
        // Hallelujah's delete is confirmed after the reply to Glory, posted just before, has put Glory on top.
        synchronized(rule.server) {
            write(screen, "Glory")
            menu(row(screen, "Hallelujah").findViewById(R.id.ivCommentMore), R.id.delete)
        }
        // Waits for Glory's row, so the confirm happens after the list has shifted under the open
        // menu.
        row(screen, "Glory")
        confirm()
        awaitMain { serverComments(me).takeIf { "Hallelujah" !in it } }
        // The list drops Hallelujah and still shows Amen indeed, so the delete hit the comment
        // chosen and not whichever row now sits at its old position.
        awaitMain { shownTexts(screen, R.id.rvComments, R.id.tvCommentDesc).takeIf { "Hallelujah" !in it && "Amen indeed" in it } }
        // The count is the server's, as of the last fetch of the list.
        pull(swipe)
        awaitMain { swipe.isRefreshing.takeIf { !it } }

        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Seven top-level comments remain on the server: the four seeded, Amen indeed, Praise and
        // Glory, with Hallelujah deleted.
        assertEquals(7, shadowOf(screen).resultIntent.getIntExtra("commentCount", 0))
        shadowOf(detail).receiveResult(screen.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        // The detail screen shows one comment as its preview, so the 7 handed back becomes 6 more.
        assertEquals("View 6 more comments", detail.findViewById<TextView>(R.id.tvMore).text.toString())
    }

    @Test
    fun moreRepliesOfACommentAreItsNextPageAddedToItsListAfterAnotherCommentsReplies() {
        // Psalm gets four replies and Proverb one; with three replies to a page, Psalm first shows
        // a4, a3 and a2, newest first.
        val me = rule.signIn()
        val psalm = comment(me, "Psalm").getAsJsonObject("content")["commentId"].asString
        val proverb = comment(me, "Proverb").getAsJsonObject("content")["commentId"].asString
        listOf("a1", "a2", "a3", "a4").forEach { comment(me, it, psalm) }
        comment(me, "b1", proverb)
        // The comment screen is opened directly with uniqueId 4, without going through the detail
        // screen.
        val screen = launch(GetCommentActivity::class.java, Intent(RuntimeEnvironment.getApplication(), GetCommentActivity::class.java).putExtra("uniqueId", "4"))

        val replies = { text: String -> row(screen, text).findViewById<RecyclerView>(R.id.rvCommentsReplies) }
        val shown = { text: String -> replies(text).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvReplyDesc).text.toString() } } }
        row(screen, "Psalm").findViewById<View>(R.id.tvCommentViewAllReply).performClick()
        awaitMain { shown("Psalm").takeIf { it == listOf("a4", "a3", "a2") } }
        row(screen, "Proverb").findViewById<View>(R.id.tvCommentViewAllReply).performClick()
        awaitMain { shown("Proverb").takeIf { it == listOf("b1") } }
        // The load-more control sits in Psalm's third reply row, the last of its first page; the
        // next page must be added to Psalm's list even though Proverb's replies were loaded in
        // between.
        replies("Psalm").getChildAt(2).findViewById<View>(R.id.tvLoadMoreReplies).performClick()
        awaitMain { shown("Psalm").takeIf { it == listOf("a4", "a3", "a2", "a1") } }
        // Then the box writes a new comment, on top; the replies below still act on their own comment.
        write(screen, "Selah")
        // Three top-level rows now: Selah on top, above the two seeded comments.
        awaitMain { screen.findViewById<RecyclerView>(R.id.rvComments).adapter?.itemCount?.takeIf { it == 3 } }
        // Psalm's rows have moved down by one, yet liking its first reply must still mark a4 under
        // Psalm on the server.
        replies("Psalm").getChildAt(0).findViewById<View>(R.id.ivReplyLike).performClick()
        awaitMain { serverComments(me, psalm)["a4"]?.takeIf { it == 1 } }
        // So do they once that comment is deleted again.
        menu(row(screen, "Selah").findViewById(R.id.ivCommentMore), R.id.delete)
        confirm()
        awaitMain { screen.findViewById<RecyclerView>(R.id.rvComments).adapter?.itemCount?.takeIf { it == 2 } }
        // After Selah's delete, Psalm's second reply row is a3, and its like must still reach
        // Psalm's reply.
        replies("Psalm").getChildAt(1).findViewById<View>(R.id.ivReplyLike).performClick()
        awaitMain { serverComments(me, psalm)["a3"]?.takeIf { it == 1 } }
    }
}

/** Scrolls through the list [list] until a row's [field] reads [text]; fails naming what the rows show. */
internal fun shownRow(screen: Activity, list: Int, field: Int, text: String): View = try {
    awaitMain {
        val rv = screen.findViewById<RecyclerView>(list)
        (0 until (rv.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { i -> rowAt(rv, i)?.takeIf { it.findViewById<TextView>(field)?.text?.toString() == text } }
    }
} catch (e: AssertionError) {
    // When awaitMain gives up with an AssertionError, it is rethrown with the list's texts and
    // every text visible on the screen.
    throw AssertionError("no row \"$text\" in ${shownTexts(screen, list, field)}; screen: ${visibleTexts(screen.window.decorView)}")
}

/** The texts of the list's rows, in order (rows without [field] left out). */
internal fun shownTexts(screen: Activity, list: Int, field: Int): List<String> {
    val rv = screen.findViewById<RecyclerView>(list)
    // mapNotNull drops rows that could not be bound and rows that lack the field.
    return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rowAt(rv, it)?.findViewById<TextView>(field)?.text?.toString() }
}

/**
 * Scrolls to i and runs an exact measure and layout at the list's current size, so the holder for
 * i exists without waiting for a frame; returns null if position i still has none.
 */
private fun rowAt(rv: RecyclerView, i: Int): View? {
    rv.scrollToPosition(i)
    rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
    rv.layout(rv.left, rv.top, rv.right, rv.bottom)
    return rv.findViewHolderForAdapterPosition(i)?.itemView
}
