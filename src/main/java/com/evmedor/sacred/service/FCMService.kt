/*
 * Turns Firebase data messages into system notifications that open a matching detail screen, but
 * only while the user is logged in. onNewToken receives each new push token, and onMessageReceived
 * parses the message id, branches on notificationTag to build an intent for the video, chapter,
 * wallpaper, study guide or devotional screen carrying the payload fields, and wraps it in a
 * PendingIntent. showMessageNotification then posts the visible notification and calls
 * notifyByType, which posts one group summary per tag. notificationManager is assigned at the
 * start of each handled message, so both posting methods may only run after that point. Each
 * message processed without an exception ends with a broadcast of the action Notification.
 */
package com.evmedor.sacred.service

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.ChapterDetailActivity
import com.evmedor.sacred.screen.DailyDevotionalDetailActivity
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.InductiveStudyGuideDetailActivity
import com.evmedor.sacred.screen.VideoPlayerActivity
import com.evmedor.sacred.screen.WallpaperDetailActivity
import app.facebook.auth.AppLog
import app.facebook.auth.AppPreferences
import app.facebook.auth.MessageHelper as AppUtils
import app.facebook.auth.emptyIfNull
import app.facebook.auth.intOrRandom
import app.facebook.auth.zeroIfNull
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {

    /**
     * Assigned in onMessageReceived before any notify call; calling showMessageNotification or
     * notifyByType before that point throws UninitializedPropertyAccessException.
     */
    lateinit var notificationManager: NotificationManagerCompat

    /**
     * FCM calls this each time it issues a new registration token for this install.
     */
    override fun onNewToken(mToken: String) {
        val appPreferences = AppPreferences(applicationContext)
        appPreferences.setPushToken(mToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val appPreferences = AppPreferences(applicationContext)
        // Messages that arrive while logged out are dropped without a notification, log entry or
        // broadcast.
        if (appPreferences.isLoggedIn) {
            // Check if message contains a data payload.
            if (!remoteMessage.data.isNullOrEmpty()) {
                // Any exception in this block, such as a non-numeric notificationId, is caught and
                // ignored, so that message produces neither a notification nor a broadcast.
                try {
                    notificationManager = NotificationManagerCompat.from(this)

                    AppLog.log("FCM = FromBackgroundData = " + remoteMessage.data["notificationId"].emptyIfNull())

                    // Integer.parseInt throws on text that is not a plain integer, which ends
                    // processing through the catch below; the parsed value then goes through
                    // intOrRandom. The id serves both as the notification id and as the
                    // PendingIntent request code, so with FLAG_UPDATE_CURRENT two messages with
                    // the same id share one PendingIntent, and the later extras replace the
                    // earlier ones.
                    val notificationId =
                        Integer.parseInt(remoteMessage.data["notificationId"].zeroIfNull()).intOrRandom()


                    // Create an Intent for the activity you want to start
                    val resultIntent = Intent(this, HomeActivity::class.java)

                    // The tag picks the target screen and is passed on as the group key; each
                    // branch copies only the payload keys its screen reads, under the same names
                    // they have in the message.
                    when (remoteMessage.data["notificationTag"].emptyIfNull()) {

                        "videoNotification" ->
                        {
                            // Carries the video file along with the message's notificationId and
                            // uniqueId.
                            val videoIntent = Intent(
                                this,
                                VideoPlayerActivity::class.java
                            ).putExtra(
                                "file",
                                remoteMessage.data["file"].emptyIfNull()
                            ).putExtra("notificationId", remoteMessage.data["notificationId"].emptyIfNull())
                                .putExtra("uniqueId", remoteMessage.data["uniqueId"].emptyIfNull())

                            // getActivities starts every intent in the array with the last one on
                            // top, so the video screen opens above HomeActivity; when
                            // HomeActivity.shouldSkipHome() is true, only the video screen is
                            // started. Every branch below repeats the same choice.
                            val resultPendingIntent: PendingIntent =
                                if (!HomeActivity.shouldSkipHome()) {
                                    PendingIntent.getActivities(this, notificationId, arrayOf(resultIntent, videoIntent), PendingIntent.FLAG_UPDATE_CURRENT)

                                } else {
                                    PendingIntent.getActivity(this, notificationId, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                }

                            showMessageNotification(
                                remoteMessage,
                                resultPendingIntent,
                                notificationId,
                                "videoNotification"
                            )
                        }
                            "chapterNotification" ->
                            {

                                // Opens the chapter detail screen with the title, description and
                                // both ids from the payload.
                                val chapterIntent = Intent(
                                    this,
                                    ChapterDetailActivity::class.java
                                ).putExtra(
                                    "title",
                                    remoteMessage.data["title"].emptyIfNull()
                                ).putExtra(
                                    "description",
                                    remoteMessage.data["description"].emptyIfNull()
                                ).putExtra(
                                    "uniqueId",
                                    remoteMessage.data["uniqueId"].emptyIfNull()
                                )
                                    .putExtra(
                                        "notificationId",
                                        remoteMessage.data["notificationId"].emptyIfNull()
                                    )


                                // Same back-stack choice as the video branch, with
                                // ChapterDetailActivity on top.
                                val resultPendingIntent: PendingIntent =
                                    if (!HomeActivity.shouldSkipHome()) {
                                        PendingIntent.getActivities(this, notificationId, arrayOf(resultIntent, chapterIntent), PendingIntent.FLAG_UPDATE_CURRENT)

                                    } else {
                                        PendingIntent.getActivity(this, notificationId, chapterIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    }

                                showMessageNotification(
                                    remoteMessage,
                                    resultPendingIntent,
                                    notificationId,
                                    "chapterNotification"
                                )
                            }

                            "wallpaperNotification" ->
                            {
                                // notificationImage goes through toString(), so a missing key
                                // reaches the screen as the text null rather than as an empty
                                // value.
                                val wallpaperIntent = Intent(
                                    this,
                                    WallpaperDetailActivity::class.java
                                ).putExtra(
                                    "title",
                                    remoteMessage.data["title"].emptyIfNull()
                                ).putExtra(
                                    "uniqueId",
                                    remoteMessage.data["uniqueId"].emptyIfNull()
                                )
                                    .putExtra(
                                        "notificationImage",
                                        remoteMessage.data["notificationImage"].toString()
                                    )
                                    .putExtra(
                                        "notificationId",
                                        remoteMessage.data["notificationId"].emptyIfNull()
                                    )


                                val resultPendingIntent: PendingIntent =
                                    if (!HomeActivity.shouldSkipHome()) {
                                        PendingIntent.getActivities(this, notificationId, arrayOf(resultIntent, wallpaperIntent), PendingIntent.FLAG_UPDATE_CURRENT)

                                    } else {
                                        PendingIntent.getActivity(this, notificationId, wallpaperIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    }

                                showMessageNotification(
                                    remoteMessage,
                                    resultPendingIntent,
                                    notificationId,
                                    "wallpaperNotification"
                                )
                            }

                        "inductiveStudyGuideNotification" -> {
                                // Carries the study guide file alongside the title and both ids.
                                val inductiveStudyGuideIntent = Intent(
                                    this,
                                    InductiveStudyGuideDetailActivity::class.java
                                ).putExtra(
                                    "title",
                                    remoteMessage.data["title"].emptyIfNull()
                                ).putExtra(
                                    "uniqueId",
                                    remoteMessage.data["uniqueId"].emptyIfNull()
                                ).putExtra(
                                    "file",
                                    remoteMessage.data["file"].emptyIfNull()
                                ).putExtra(
                                    "notificationId",
                                    remoteMessage.data["notificationId"].emptyIfNull()
                                )



                                val resultPendingIntent: PendingIntent =
                                    if (!HomeActivity.shouldSkipHome()) {
                                        PendingIntent.getActivities(this, notificationId, arrayOf(resultIntent, inductiveStudyGuideIntent), PendingIntent.FLAG_UPDATE_CURRENT)

                                    } else {
                                        PendingIntent.getActivity(this, notificationId, inductiveStudyGuideIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    }

                                showMessageNotification(
                                    remoteMessage,
                                    resultPendingIntent,
                                    notificationId,
                                    "inductiveStudyGuideNotification"
                                )

                            }
                            "bibleNotification" ->
                                {

                                }

                            "dailyDevotionalNotification" -> {
                                // Carries the widest payload: besides the title, description and
                                // ids, it holds the devotional's quote, reading, prayer and date.
                                // notificationImage again uses toString(), which gives the text
                                // null when the key is absent.
                                val dailyDevotionalIntent = Intent(
                                    this,
                                    DailyDevotionalDetailActivity::class.java
                                ).putExtra(
                                    "title",
                                    remoteMessage.data["title"].emptyIfNull()
                                ).putExtra(

                                    "description",

                                    remoteMessage.data["description"].emptyIfNull()
                                ).putExtra(

                                    "uniqueId",

                                    remoteMessage.data["uniqueId"].emptyIfNull()
                                ).putExtra(
                                    "notificationImage",
                                    remoteMessage.data["notificationImage"].toString()
                                )
                                    .putExtra(
                                        "notificationId",
                                        remoteMessage.data["notificationId"].emptyIfNull()
                                    )
                                    .putExtra(
                                        "quote",
                                        remoteMessage.data["quote"].emptyIfNull()
                                    )
                                    .putExtra(
                                        "readingForToday",
                                        remoteMessage.data["readingForToday"].emptyIfNull()
                                    )
                                    .putExtra(
                                        "prayer",
                                        remoteMessage.data["prayer"].emptyIfNull()
                                    )
                                    .putExtra(
                                        "dailyDate",
                                        remoteMessage.data["dailyDate"].emptyIfNull()
                                    )


                                val resultPendingIntent: PendingIntent =
                                    if (!HomeActivity.shouldSkipHome()) {
                                        PendingIntent.getActivities(this, notificationId, arrayOf(resultIntent, dailyDevotionalIntent), PendingIntent.FLAG_UPDATE_CURRENT)

                                    } else {
                                        PendingIntent.getActivity(this, notificationId, dailyDevotionalIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    }

                                showMessageNotification(
                                    remoteMessage,
                                    resultPendingIntent,
                                    notificationId,
                                    "dailyDevotionalNotification"
                                )
                            }

                            else -> {
                                // An unrecognised tag shows a toast instead of a notification;
                                // bibleNotification goes into its empty branch and shows nothing.
                                AppUtils.showToast(
                                    this,
                                    getString(R.string.err_message)
                                )
                            }
                        }
                    // Sent after every branch, including the empty and unrecognised ones, so
                    // listeners for the Notification action hear about the message even when no
                    // notification was posted.
                    sendBroadcast(Intent("Notification"))
                } catch (e: Exception) {

                }
            } else {
                // Messages whose data payload is empty end here.
                AppLog.log("Else in message received")
            }
        }
    }


    /**
     * Builds and posts the visible notification for one message, taking the title and body from
     * notificationTitle and notificationBody, which become the text null when absent. The
     * notification closes itself when tapped, alerts only once per id and joins the group named by
     * channel. After posting, notifyByType posts or refreshes that group's summary.
     */
    fun showMessageNotification(
        remoteMessage: RemoteMessage,
        pendingIntent: PendingIntent,
        notificationId: Int,
        channel: String

    ) {
        val notificationIcon = R.drawable.ic_notification_logo

        // On Android 8 and later the channel named by ChasingSacred.channelId must already exist,
        // or the system drops the notification.
        val notification = NotificationCompat.Builder(this, ChasingSacred.channelId)
            .setSmallIcon(notificationIcon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentTitle(remoteMessage.data["notificationTitle"].toString())
            .setContentText(remoteMessage.data["notificationBody"].toString())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(channel)
            .setContentIntent(pendingIntent)
            .build()

        // Posting again under the same id replaces the earlier notification instead of adding a
        // new one.
        notificationManager.notify(notificationId, notification)

        notifyByType(channel)
    }

    /**
     * Posts the summary that bundles one tag's notifications together. Each tag has a fixed
     * summary id from 1 to 5, so every new message replaces that tag's summary rather than
     * duplicating it. GROUP_ALERT_CHILDREN keeps the summary silent so that only the child alerts.
     * These ids share one space with message notificationIds, so a message whose id is 1 to 5 and
     * a summary with that id replace one another.
     */
    fun notifyByType(channel: String)
    {
        val notification = NotificationCompat.Builder(this, ChasingSacred.channelId)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(channel)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setGroupSummary(true)
            .build()

        when (channel)
        {
            "dailyDevotionalNotification" -> notificationManager.notify(1,notification)
            "chapterNotification" -> notificationManager.notify(2,notification)
            "inductiveStudyGuideNotification" -> notificationManager.notify(3,notification)
            "wallpaperNotification" -> notificationManager.notify(4,notification)
            "videoNotification" -> notificationManager.notify(5,notification)
            else ->
            {
                // Channels without a fixed summary id reach this branch, and nothing is posted.
                AppLog.log("")
            }
        }
    }
}
