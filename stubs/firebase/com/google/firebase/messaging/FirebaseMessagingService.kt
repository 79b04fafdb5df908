// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase can't be had here): a plain
// Service that Firebase would call with a new registration token and with each received message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
