/*
 * Drives MainActivity under Robolectric against the Site rule's local server, checking what it
 * loads, registers, schedules and asks for on a phone and on a TV, how notification taps open
 * their page, and how links and popups are split between the WebView and outside apps. Each test
 * starts the activity with start(), reads the shadow WebView for the last URL and headers, and
 * uses site.take to await the JSON of each expected request. PushPoller's lastPollAt is static, so
 * it is zeroed before every test to keep earlier tests from affecting this one.
 */
package net.obvarex.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val site = Site()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it follows whatever Net.BASE gives at the moment it is read.
     */
    private val base get() = Net.BASE

    @Before fun resetPollClock() {
        PushPoller::class.java.getDeclaredField("lastPollAt").apply { isAccessible = true }.setLong(null, 0L)
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the resume poll has been
     * triggered before this returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun lastUrl(a: MainActivity) = shadowOf(a.webView).lastLoadedUrl
    /**
     * Lists the alarms still pending in the shadow AlarmManager.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * One phone launch registers as mobile, polls, arms one alarm and asks once for
     * POST_NOTIFICATIONS; later launches ask again only while the permission is denied and the
     * count is below 2.
     */
    @Test fun startOnPhone() {
        val act = start().get()
        assertEquals("$base/", lastUrl(act))
        assertEquals("mobile", site.take("/api/app/device/register").getString("platform"))
        site.take("/api/app/notifications/poll")
        assertEquals(1, alarms().size)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        assertEquals(1, Prefs(app).notifPromptCount)
        // Once granted, the permission check fails before the counter moves, so it stays at 1.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        assertEquals(1, Prefs(app).notifPromptCount)
        shadowOf(app as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first denied launch raises the count to 2; the second sees 2 < 2 false and asks
        // nothing.
        start(); start()
        assertEquals(2, Prefs(app).notifPromptCount)
    }

    /**
     * A TV launch registers as tv, arms no alarm and opens the sign-in for result; a second launch
     * finds tvPrompted set and starts nothing.
     */
    @Test @Config(qualifiers = "television") fun startOnTv() {
        val act = start().get()
        assertTrue(Prefs(app).isTvCached)
        assertEquals("tv", site.take("/api/app/device/register").getString("platform"))
        assertTrue(alarms().isEmpty())
        val login = shadowOf(act).nextStartedActivityForResult
        assertEquals(TvLoginActivity::class.java.name, login.intent.component!!.className)
        assertNull(shadowOf(start().get()).nextStartedActivityForResult)
        // Feeding the result to the first activity saves the token and reloads the root with it.
        shadowOf(act).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("token", "tok"))
        assertEquals("$base/", lastUrl(act))
        assertEquals("Bearer tok", shadowOf(act.webView).lastAdditionalHttpHeaders["Authorization"])
    }

    @Test fun notificationTapOpensItsUrl() {
        // Posts a real notification so the tap carries the extras it actually writes; 7 is both
        // the notification id and the fid the click reports.
        PushPoller.showExternal(app, "New", "", "/watch/9", "", 7, 0)
        assertEquals("shown", site.take("/api/push/event").getString("kind"))
        val tap = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7).contentIntent
        val ctl = start(shadowOf(tap).savedIntent)
        assertEquals("$base/watch/9", lastUrl(ctl.get()))
        val click = site.take("/api/push/event")
        assertEquals("click", click.getString("kind"))
        assertEquals(7, click.getInt("fid"))
        // A full outside URL loads unchanged through onNewIntent; only dfx_pid is set, so fid
        // reads as 0.
        ctl.newIntent(Intent().putExtra("dfx_url", "https://other.example/x").putExtra("dfx_pid", 3))
        assertEquals("https://other.example/x", lastUrl(ctl.get()))
        assertEquals(3, site.take("/api/push/event").getInt("pid"))
    }

    /**
     * A dynamic proxy implements WebResourceRequest with only getUrl answering; every other method
     * returns null.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    @Test fun linksAndPopups() {
        val act = start().get()
        val host = Uri.parse(base).host
        val client = act.webView.webViewClient
        // about:blank has no host, so it counts as inside.
        for (inside in listOf("$base/a", "http://cdn.$host/b", "about:blank"))
            assertFalse(inside, client.shouldOverrideUrlLoading(act.webView, request(inside)))
        // "not" + host ends with the host string but not with "." + host, so it is outside and
        // must open ACTION_VIEW with that exact URI.
        for (outside in listOf("https://other.example/c", "http://not$host/d")) {
            assertTrue(outside, client.shouldOverrideUrlLoading(act.webView, request(outside)))
            assertEquals(Uri.parse(outside), shadowOf(app as Application).nextStartedActivity.data)
        }

        // Plays the WebView's part: the transport is filled by onCreateWindow, then the popup's
        // own client judges its first URL.
        fun popup(url: String): Boolean {
            val transport = act.webView.WebViewTransport()
            val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(act.webView.webChromeClient!!.onCreateWindow(act.webView, false, true, msg))
            val temp: WebView = transport.webView
            return temp.webViewClient.shouldOverrideUrlLoading(temp, request(url))
        }
        // A site popup returns true yet its URL lands in the main webView.
        assertTrue(popup("$base/pop"))
        assertEquals("$base/pop", lastUrl(act))
        assertTrue(popup("https://other.example/ad"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app as Application).nextStartedActivity.action)
    }
}
