/*
 * Exercises the push side under Robolectric: FcmService callbacks turning messages into
 * notifications, the alarm-driven background poll, device registration bodies, and showExternal's
 * channel, style, tap intent and "shown" report. Notifications are read back from the shadow
 * NotificationManager by id, and each tap's URL comes from the PendingIntent's saved intent.
 * Server effects are checked with site.take, or with the server's request count where nothing
 * should be sent. The TV case shows every push path doing nothing once isTvCached is set.
 */
package net.obvarex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/** FCM callbacks, the background poll, device registration and notification display. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val site = Site()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Each read sets up a fresh FcmService through its onCreate.
     */
    private val fcm get() = Robolectric.setupService(FcmService::class.java)
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * EXTRA_TEMPLATE holds a nested class name such as "android.app.Notification$BigTextStyle";
     * the part after '$' names the style.
     */
    private fun Notification.style() = extras.getString(Notification.EXTRA_TEMPLATE)?.substringAfter('$')
    private fun Notification.tapUrl() = shadowOf(contentIntent).savedIntent.getStringExtra("dfx_url")

    @Test fun newFcmTokenRegistersDevice() {
        fcm.onNewToken("fcm-1")
        assertEquals("fcm-1", Prefs(app).fcmToken)
        // A new token is saved and registered at once, carried as fcm_token.
        assertEquals("fcm-1", site.take("/api/app/device/register").getString("fcm_token"))
    }

    @Test fun fcmMessageShowsNotification() {
        // dfx_fid 5 becomes the notification id, "sales" selects the sales channel and dfx_url
        // becomes the tap target.
        fcm.onMessageReceived(RemoteMessage(mapOf("dfx_title" to "Sale", "dfx_body" to "VIP sold",
            "dfx_url" to "/admin", "dfx_fid" to "5", "dfx_ch" to "sales")))
        val n = notifications.getNotification(5)
        assertEquals("Sale", n.title())
        assertEquals(PushPoller.SALES_CHANNEL_ID, n.channelId)
        assertEquals("/admin", n.tapUrl())
    }

    @Test fun fcmMessageFallbacks() {
        // The payload's title wins over dfx_title, the unknown channel "news" falls back to
        // dfx_general, and a non-numeric pid counts as no id.
        fcm.onMessageReceived(RemoteMessage(mapOf("dfx_title" to "Data", "dfx_pid" to "x", "dfx_ch" to "news"),
            RemoteMessage.Notification("Payload", "Body", null)))
        val payload = notifications.allNotifications.single()
        // An empty message still shows a notification: title "Obvarex", tap "/", fid 0.
        fcm.onMessageReceived(RemoteMessage(emptyMap()))
        val bare = notifications.allNotifications.single { it.title() == "Obvarex" }
        assertEquals("Payload", payload.title())
        assertEquals("dfx_general", payload.channelId)
        assertEquals("Obvarex", bare.title())
        assertEquals("/", bare.tapUrl())
        assertEquals(0, shadowOf(bare.contentIntent).savedIntent.getIntExtra("dfx_fid", -1))
        assertEquals(0, site.server.requestCount)   // no ids, no "shown" event
    }

    /**
     * With the TV flag set, token refresh, a message, scheduling and both poll entry points leave
     * no saved token, no notification, no alarm, and, after 200 ms for stray threads, no request.
     */
    @Test fun nothingOnTv() {
        Prefs(app).isTvCached = true
        fcm.onNewToken("fcm-tv")
        fcm.onMessageReceived(RemoteMessage(mapOf("dfx_fid" to "1")))
        PushPoller.schedule(app)
        PushPoller.pollNow(app, force = true)
        PushPoller.doPoll(app)
        assertNull(Prefs(app).fcmToken)
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        Thread.sleep(200)
        assertEquals(0, site.server.requestCount)
    }

    @Test fun backgroundPollFromAlarm() {
        site.answer("/api/app/notifications/poll", 200, """{"notifications":[{"id":41,"title":"Episode 2","url":"/e/2"}]}""")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        PushPoller.schedule(app)
        // Firing the alarm's PendingIntent starts the poll; idleUntil keeps the main looper moving
        // until notification 41 appears.
        alarms.nextScheduledAlarm!!.operation!!.send()
        idleUntil { notifications.size() == 1 }
        assertEquals("/e/2", notifications.getNotification(41).tapUrl())
        // With lastRegisterAt still 0, the poll also registers the device and sends its stored
        // device_id.
        assertEquals("mobile", site.take("/api/app/device/register").getString("platform"))
        assertEquals(Prefs(app).deviceId(), site.take("/api/app/notifications/poll").getString("device_id"))
        // nextScheduledAlarm removed the fired alarm, so a pending one here means the poll armed
        // the next.
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun pollRegistersWhenAskedAndStops() {
        // A fresh lastRegisterAt rules out time-based registration, so the register request comes
        // only from "register":true, and that reply's notifications are not shown: exactly two
        // requests.
        Prefs(app).lastRegisterAt = System.currentTimeMillis()
        site.answer("/api/app/notifications/poll", 200, """{"register":true,"notifications":[{"id":1}]}""")
        PushPoller.doPoll(app)
        site.take("/api/app/notifications/poll")
        site.take("/api/app/device/register")
        assertEquals(2, site.server.requestCount)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun deviceRegistration() {
        val p = Prefs(app)
        p.fcmToken = "fcm-2"
        site.answer("/api/app/device/register", 200, "{}")
        // With a French locale and no siteLang, lang goes out as "en", while the Turkish case
        // below sends "tr".
        Locale.setDefault(Locale.FRANCE)
        PushPoller.registerDevice(app, false)
        val body = site.take("/api/app/device/register")
        assertEquals(p.deviceId(), body.getString("device_id"))
        // The id sent is the 32-character one Prefs keeps.
        assertEquals(32, p.deviceId().length)
        assertEquals("mobile", body.getString("platform"))
        assertEquals("en", body.getString("lang"))
        assertEquals("2.5.1", body.getString("app_version"))
        assertEquals("fcm-2", body.getString("fcm_token"))
        // A successful registration stamps lastRegisterAt.
        assertTrue(p.lastRegisterAt > 0)
    }

    @Test fun registrationLanguageAndToken() {
        val p = Prefs(app)
        Locale.setDefault(Locale("tr", "TR"))
        PushPoller.registerDevice(app, false)
        val phone = site.take("/api/app/device/register")
        assertEquals("tr", phone.getString("lang"))
        assertFalse(phone.has("fcm_token"))
        // A saved siteLang overrides the locale; a TV body leaves out fcm_token even when one is
        // stored, as does a phone with none.
        p.siteLang = "de"
        p.fcmToken = "fcm-3"
        PushPoller.registerDevice(app, true)
        val tv = site.take("/api/app/device/register")
        assertEquals("de", tv.getString("lang"))
        assertEquals("tv", tv.getString("platform"))
        assertFalse(tv.has("fcm_token"))
    }

    @Test fun notificationDisplayAndStats() {
        // fid 0 with pid 3 gives notification id 1_000_003, while a fid-only call such as fid 7
        // uses 7; kind "sale" selects the sales channel.
        PushPoller.showExternal(app, "Sold", "VIP", "/vip", "", 0, 3, "sale")
        val n = notifications.getNotification(1_000_003)
        assertEquals(PushPoller.SALES_CHANNEL_ID, n.channelId)
        assertEquals("BigTextStyle", n.style())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(3, tap.getIntExtra("dfx_pid", 0))
        val sound = app.getSystemService(NotificationManager::class.java).getNotificationChannel(PushPoller.SALES_CHANNEL_ID).sound
        // The sales channel's sound is the cash_register raw resource, addressed by its id.
        assertEquals(Uri.parse("android.resource://net.obvarex.app/${R.raw.cash_register}"), sound)
        val shown = site.take("/api/push/event")
        assertEquals("shown", shown.getString("kind"))
        assertEquals(3, shown.getInt("pid"))
    }

    /**
     * dfx_image is fetched ahead of the payload image: fid 1 gets a picture from its data URL, fid
     * 3 stays text after its data URL returns 404, and the http URL for fid 2 gives text.
     */
    @Test fun notificationImage() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val images = MockWebServer()
        // Serves HTTPS with a certificate for localhost; the default factory set below trusts it
        // so HttpsURLConnection can fetch.
        images.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Responses are queued in order: the first request gets this 8x8 PNG, the second the 404.
        val png = Buffer().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        images.enqueue(MockResponse().setBody(png))
        images.enqueue(MockResponse().setResponseCode(404))
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        val https = "https://localhost:${images.port}"
        fun show(fid: Int, data: String, payload: String?) = fcm.onMessageReceived(RemoteMessage(
            mapOf("dfx_fid" to "$fid", "dfx_image" to data), RemoteMessage.Notification(null, null, payload?.let(Uri::parse))))
        show(1, "$https/img.png", "$https/missing.png")
        show(2, "http://localhost:${images.port}/img.png", null)
        show(3, "$https/missing.png", "$https/img.png")
        assertEquals("BigPictureStyle", notifications.getNotification(1).style())
        assertEquals("BigTextStyle", notifications.getNotification(2).style())
        assertEquals("BigTextStyle", notifications.getNotification(3).style())
        assertEquals("/img.png", images.takeRequest().path)
        assertEquals("/missing.png", images.takeRequest().path)
        images.shutdown()
    }
}
