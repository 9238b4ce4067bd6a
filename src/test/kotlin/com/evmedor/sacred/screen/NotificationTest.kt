/*
 * Drives the notifications flow end to end against the ServerRule test server: the home toolbar
 * badge, the list screen the badge opens, tapping rows to open their detail screens, and the read
 * state both on screen and on the server. The single test depends on its own order. The first tap
 * marks row 0 read, which later lowers the badge from 4 to 3. The last steps change the shared
 * master model and stop the server. Rows are read only after a layout pass, so the list's children
 * are the bound rows.
 */
package com.evmedor.sacred.screen

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.network.request.NotificationListRequest
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.layOut
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.call
import com.evmedor.sacred.testing.launch
import com.evmedor.sacred.testing.pull
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule
    val rule = ServerRule()


    private val app get() = RuntimeEnvironment.getApplication()

    /** The rows the list shows, laid out as on a phone screen. */
    private fun rows(list: RecyclerView): List<View> {
        // Without a layout pass the RecyclerView has no attached children, so childCount would be
        // 0 and no row could be clicked.
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Fetches the notification list through the app's own request and keeps the ids the server
     * reports with isRead equal to 1, in server order; after the first tap only "4" is expected.
     */
    private fun readOnServer(userId: String) =
        call { NotificationListRequest(app, it).enqueueRequest() }.content.getAsJsonArray("notificationList")
            .filter { it.asJsonObject["isRead"].asInt == 1 }.map { it.asJsonObject["notificationId"].asString }

    @Test
    fun badgeListAndTapOpenTheNotificationsScreenAndMarkItRead() {
        val userId = rule.signIn()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // The block yields null until the badge turns visible, so its text is read only once the
        // count has been filled in.
        awaitMain { home.toolbarNotificationCounter.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("4", home.toolbarNotificationCounter.text.toString())

        home.notification.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, intent.component!!.className)
        val screen = launch(NotificationActivity::class.java, intent)
        val list = screen.findViewById<RecyclerView>(R.id.rvNotificationList)
        awaitMain { list.adapter!!.itemCount.takeIf { it == 4 } }
        assertEquals("New devotional: Light for the Path",
            rows(list)[0].findViewById<TextView>(R.id.tvItemTitle).text.toString())

        val opens = listOf(
            DailyDevotionalDetailActivity::class.java, VideoPlayerActivity::class.java,
            WallpaperDetailActivity::class.java, ChapterDetailActivity::class.java,
        )
        // Rows map in order to the screens in opens; row 0 must start the devotional screen for
        // result, carrying uniqueId "4".
        rows(list)[0].performClick()
        val opened = shadowOf(screen).nextStartedActivityForResult
        assertEquals(opens[0].name, opened.intent.component!!.className)
        assertEquals("4", opened.intent.getStringExtra("uniqueId"))
        // The unread dot is hidden as soon as the row is tapped; the server's read flag is awaited
        // separately just after.
        assertEquals(View.INVISIBLE, rows(list)[0].findViewById<View>(R.id.tvItemDot).visibility)
        awaitMain { readOnServer(userId).takeIf { it == listOf("4") } }
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, Intent())
        // Pausing and resuming home makes it show the new count: 4 unread less the one just read
        // gives 3.
        controller.pause().resume()
        assertEquals("3", home.toolbarNotificationCounter.text.toString())

        for (row in 1..3) {
            rows(list)[row].performClick()
            assertEquals(opens[row].name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        }
        // Rows 1 to 3 have now been tapped as well, so all four ids are read on the server.
        awaitMain { readOnServer(userId).takeIf { it.size == 4 } }

        // An item without a data object is listed and opens.
        ChasingSacred.masterModel.notificationList[1].notificationData = null
        // Rebinding the rows makes row 1 draw from the changed model, so its tap goes through the
        // path with no data object.
        list.adapter!!.notifyDataSetChanged()
        rows(list)[1].performClick()
        assertEquals(opens[1].name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        // A pull the server does not answer stops its spinner.
        rule.server.stop()
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        pull(swipe)
        awaitMain { swipe.takeIf { !it.isRefreshing } }
    }
}
