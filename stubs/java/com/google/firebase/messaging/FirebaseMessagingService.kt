// Stand-in for Firebase Cloud Messaging: only the members this app calls; a plain Service that receives nothing by itself (a test calls onMessageReceived / onNewToken).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/** A push message; a test builds one from its data payload. */
class RemoteMessage(val data: Map<String, String>)
