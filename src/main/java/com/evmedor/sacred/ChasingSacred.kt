/*
 * Sets up process-wide shared state and registers the app's notification channel when the process
 * starts. The companion object holds a single MasterModel, a Book, an unread notification counter
 * and the channel id and name, so any code can reach them through the class name for as long as
 * the process lives. onCreate runs initialize and then createNotificationChannel. clearCachedData
 * empties the model's notification, chapter overview, study guide and devotional lists.
 */
package com.evmedor.sacred

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.evmedor.sacred.model.MasterModel
import com.evmedor.sacred.model.bible.Book
import com.evmedor.sacred.model.notification.NotificationFilePath

class ChasingSacred : Application() {

    companion object {
        val masterModel = MasterModel()
        var unreadNotificationCount: Int = 0
        var channelId: String = "ChannelChasing"
        var channelName: String = "ChasingNotification"
        val book = Book()
        fun clearCachedData() {
            masterModel.notificationList.clear()
            masterModel.chapterOverviewArrayList.clear()
            masterModel.inductiveStudyGuideArrayList.clear()
            masterModel.dailyDevotionalArrayList.clear()
            // The file path is swapped for a fresh instance rather than cleared field by field.
            masterModel.notificationFilePath = NotificationFilePath()
        }

        fun setApplicationContext(context: Context) {
            // The context is not kept anywhere.
        }
        private fun initialize(context: Context) {
            setApplicationContext(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        initialize(applicationContext)
        createNotificationChannel()
    }

    fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Welcome to Chasing Sacred"
            }
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            // Calling this again with an existing channel id does not add a second channel.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
