/*
 * Tests FCMService: turning data pushes into notifications, and storing a new push token. push
 * builds a RemoteMessage from the data keys the service reads. opens reads the posted notification
 * back through Robolectric's NotificationManager shadow and unpacks the intents in its content
 * PendingIntent. In the first test no Home is alive at first, so each notification opens Home and
 * then its target. Once Home has been launched, a notification opens only the target, and Home's
 * toolbar counter goes from 4 to 5. Private server state is read by reflection where no endpoint
 * gives it back.
 */
package com.evmedor.sacred.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import app.facebook.auth.AppPreferences
import com.evmedor.sacred.screen.ChapterDetailActivity
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.InductiveStudyGuideDetailActivity
import com.evmedor.sacred.screen.VideoPlayerActivity
import com.evmedor.sacred.screen.WallpaperDetailActivity
import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.launch
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    @get:Rule
    val rule = ServerRule()


    /**
     * This is a getter, so every use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every push carries the same uniqueId "4" and item title; only the id, the tag and the
     * derived title and body change.
     */
    private fun push(service: FCMService, id: Int, tag: String) = service.onMessageReceived(RemoteMessage(mapOf(
        "notificationId" to id.toString(), "notificationTag" to tag, "notificationTitle" to "Title $id",
        "notificationBody" to "Body $id", "uniqueId" to "4", "title" to "Item 4",
    )))

    /** The screens the notification [id] opens, in the order they are started; the last is given the ids that mark it read. */
    private fun opens(id: Int): List<String> {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This gives the notification posted under the given id, so a missing or unposted id fails
        // on the lines below.
        val notification = shadowOf(manager).getNotification(id)
        assertEquals("Title $id", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // savedIntents holds every intent the PendingIntent would start, in order, so a back stack
        // of Home plus target shows as two entries.
        val intents = shadowOf(notification.contentIntent).savedIntents
        // Only the last intent is checked for the notification and item ids, so the screen the
        // user lands on is the one that can mark the item read.
        assertEquals(listOf(id.toString(), "4"), listOf(intents.last().getStringExtra("notificationId"), intents.last().getStringExtra("uniqueId")))
        return intents.map { it.component!!.className }
    }

    @Test
    fun eachTaggedMessageBecomesANotificationThatOpensItsScreenThroughHomeUnlessHomeRuns() {
        // A signed-in session is stored first, so the service and Home have a user to work for.
        rule.signIn()
        // Home is created and then destroyed before any push, so none is running when the pushes
        // arrive.
        Robolectric.buildActivity(HomeActivity::class.java).setup().destroy()
        val service = Robolectric.setupService(FCMService::class.java)
        val screens = listOf(
            "dailyDevotionalNotification" to DailyDevotionalDetailActivity::class.java,
            "chapterNotification" to ChapterDetailActivity::class.java,
            "inductiveStudyGuideNotification" to InductiveStudyGuideDetailActivity::class.java,
            "wallpaperNotification" to WallpaperDetailActivity::class.java,
            "videoNotification" to VideoPlayerActivity::class.java,
        )
        // The tags get ids 10 to 14, one notification each, and each is checked before the next
        // push.
        screens.forEachIndexed { i, (tag, screen) ->
            push(service, 10 + i, tag)
            assertEquals(listOf(HomeActivity::class.java.name, screen.name), opens(10 + i))
        }

        val home = launch(HomeActivity::class.java)
        // The counter is only read once it has become visible, which happens after Home's start-up
        // work has run on the looper.
        awaitMain { home.toolbarNotificationCounter.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("4", home.toolbarNotificationCounter.text.toString())
        push(service, 20, "wallpaperNotification")
        assertEquals(listOf(WallpaperDetailActivity::class.java.name), opens(20))
        // The counter goes from 4 to 5 after one more push while Home is running.
        awaitMain { home.toolbarNotificationCounter.text.toString().takeIf { it == "5" } }
    }

    @Test
    fun aNewPushTokenIsStoredAndHomeSendsItToTheServer() {
        val userId = rule.signIn()
        // The token is handed straight to the service, with no message sent.
        Robolectric.setupService(FCMService::class.java).onNewToken("push-token-7")
        assertEquals("push-token-7", AppPreferences(app).getPushToken())
        launch(HomeActivity::class.java)
        // Home, once launched, must pass the stored token on to the server. The test polls until
        // the server's copy matches.
        awaitMain { serverPushToken(userId).takeIf { it == "push-token-7" } }
    }

    /** The push token the server keeps for a user (no endpoint answers with it). */
    private fun serverPushToken(userId: String): String {
        // This reflects into the server's private users map, keyed by user id. Renaming the field,
        // or changing it from a Map, breaks this helper.
        val users = rule.server.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(rule.server) as Map<*, *>
        val user = users[userId]!!
        // This reads the private pushToken of the user record. It fails if the user is missing or
        // the field is renamed.
        return user.javaClass.getDeclaredField("pushToken").apply { isAccessible = true }.get(user) as String
    }
}
