/*
 * Receives Firebase Cloud Messaging callbacks and passes the work to PushPoller, using Prefs as
 * shared state. The cached TV flag gates both callbacks, and a new token is stored before the
 * background registration starts.
 */
package net.obvarex.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM push reception, skipped on devices cached as TV.
 * - onNewToken: stores token, re-registers the device via PushPoller in the background
 * - onMessageReceived: builds a notification from the notification payload or the "dfx_*" data keys
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val prefs = Prefs(applicationContext)
        if (prefs.isTvCached) return
        prefs.fcmToken = token
        // re-register fresh token with server, in background
        Thread {
            // Any failure is swallowed, but the token stays stored even if registration throws.
            try { PushPoller.registerDevice(applicationContext, false) } catch (_: Exception) {}
        }.start()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val prefs = Prefs(applicationContext)
        if (prefs.isTvCached) return

        val data = msg.data
        // The notification payload wins over data keys. For example, a data-only message with
        // dfx_title "Sale" gives the title "Sale", and with neither present the title falls back
        // to "Obvarex".
        val title    = msg.notification?.title ?: data["dfx_title"] ?: "Obvarex"
        val body     = msg.notification?.body  ?: data["dfx_body"]  ?: ""
        // For the image the order is reversed: the data key wins over the notification image URL.
        val image    = data["dfx_image"] ?: (msg.notification?.imageUrl?.toString() ?: "")
        val url      = data["dfx_url"] ?: "/"
        // Missing or non-numeric ids become 0.
        val fid      = data["dfx_fid"]?.toIntOrNull() ?: 0
        val pid      = data["dfx_pid"]?.toIntOrNull() ?: 0
        val category = data["dfx_ch"] ?: ""

        // Only the channel value "sales" is mapped, to "sale", and any other or absent value
        // passes an empty string.
        PushPoller.showExternal(
            applicationContext,
            title, body, url,
            image, fid, pid,
            if (category == "sales") "sale" else ""
        )
    }
}
