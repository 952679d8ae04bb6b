/*
 * Stand-in for Firebase Cloud Messaging, which no registry here serves and which is not rebuilt:
 * just the members FcmService and PushPoller use. Android starts the service and calls its
 * callbacks; there is no push service behind it, so no token is ever issued.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.io.IOException

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(msg: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?, val imageUrl: Uri?)
}

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Task(null, IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        @JvmStatic fun getInstance() = FirebaseMessaging()
    }
}
