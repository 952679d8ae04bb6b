package net.obvarex.app

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the README's start, not one of the tests: launches MainActivity as the launcher
 * does, against the site at obvarex.base, waits for its device registration and prints what it loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val app = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        idleUntil { Prefs(app).lastRegisterAt > 0 }
        Thread.sleep(500)   // the poll on resume
        println("app loaded ${shadowOf(app.webView).lastLoadedUrl} as device ${Prefs(app).deviceId()}")
    }
}
