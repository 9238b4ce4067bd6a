/*
 * Counts each received broadcast as one more unread notification in the shared
 * ChasingSacred.unreadNotificationCount. It then refreshes the held activity: the home screen
 * updates its counter, and the notification screen reloads its list.
 */
package com.evmedor.sacred.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.screen.HomeActivity
import com.evmedor.sacred.screen.NotificationActivity
import app.facebook.auth.AppPreferences

class NotificationReceiver(var activity:Activity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        val appPreferences = AppPreferences(context!!)

        // The count grows on every broadcast, whatever the intent carries.
        ChasingSacred.unreadNotificationCount = ChasingSacred.unreadNotificationCount + 1

        if (activity is HomeActivity) {
            (activity as HomeActivity).updateNotificationCounter()
        }

        if (activity is NotificationActivity) {
            (activity as NotificationActivity).loadNotifications()
        }
    }

}
