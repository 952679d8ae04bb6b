/*
 * Drives TvLoginActivity through both sign-in routes, QR pairing and an emailed code, plus skip,
 * against the Site server. pairStart and pairStatus set the server's replies; nextPoll advances
 * the main looper's clock by 3 s, enough for the next status poll; waitFor and idleUntil spin the
 * looper until background replies reach the screen. A successful route must finish with RESULT_OK,
 * the token as the "token" extra and the same token saved in Prefs.
 */
package net.obvarex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TvLoginActivityTest {
    @get:Rule val site = Site()
    private lateinit var ctl: ActivityController<TvLoginActivity>
    private val act get() = ctl.get()

    private fun open() { ctl = Robolectric.buildActivity(TvLoginActivity::class.java).setup() }
    private fun click(id: Int) = act.findViewById<Button>(id).performClick()
    private fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun str(id: Int) = act.getString(id)
    /**
     * expires_in defaults to 600 s; 0 makes the code expire locally before any status poll.
     */
    private fun pairStart(userCode: String, expiresIn: Int = 600) = site.answer("/api/tv/pair/start", 200,
        """{"device_code":"dc-$userCode","user_code":"$userCode","expires_in":$expiresIn,"qr_url":"https://q.example/$userCode"}""")
    private fun pairStatus(code: Int, body: String) = site.answer("/api/tv/pair/status", code, body)
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    private fun waitFor(id: Int, s: String) = idleUntil { text(id) == s }
    private fun signedIn(token: String) {
        idleUntil { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(token, shadowOf(act).resultIntent.getStringExtra("token"))
        assertEquals(token, Prefs(act).token)
    }

    @Test fun qrPairing() {
        pairStart("AB12CD")
        pairStatus(200, """{"status":"pending"}""")
        open(); click(R.id.btnQr)
        assertEquals("TV", site.take("/api/tv/pair/start").getString("device_name").take(2))
        waitFor(R.id.qrStatus, str(R.string.tv_qr_waiting))
        // The user code is shown with a space between each character.
        assertEquals("A B 1 2 C D", text(R.id.qrCodeText))
        assertNotNull(act.findViewById<ImageView>(R.id.qrImage).drawable)
        nextPoll()
        assertEquals("dc-AB12CD", site.take("/api/tv/pair/status").getString("device_code"))
        pairStatus(200, """{"status":"approved","access_token":"tv-token"}""")
        // Each round advances 3 s until the approved reply finishes the activity.
        idleUntil { nextPoll(); act.isFinishing }
        signedIn("tv-token")
    }

    /**
     * An "expired" status or a 404 from status each fetch a new code, and a code with expires_in 0
     * is replaced on the next tick without asking status.
     */
    @Test fun qrPairingTakesAFreshCode() {
        pairStart("AAAAAA")
        pairStatus(200, """{"status":"expired"}""")
        open(); click(R.id.btnQr)
        waitFor(R.id.qrCodeText, "A A A A A A")
        pairStart("BBBBBB"); nextPoll()
        waitFor(R.id.qrCodeText, "B B B B B B")
        pairStatus(404, "")
        pairStart("CCCCCC", expiresIn = 0); nextPoll()
        waitFor(R.id.qrCodeText, "C C C C C C")
        pairStart("DDDDDD"); nextPoll()
        waitFor(R.id.qrCodeText, "D D D D D D")
        assertEquals(6, site.server.requestCount)   // four starts and two status polls: the local expiry asked none
    }

    @Test fun qrPairingFailsAndStops() {
        // The start failure shows the server's detail, and the refresh button retries the start.
        site.answer("/api/tv/pair/start", 503, """{"detail":"Try later"}""")
        open(); click(R.id.btnQr)
        waitFor(R.id.qrStatus, "Try later")
        // Loopback port 1 refuses the connection, giving the network error string.
        System.setProperty("obvarex.base", "http://127.0.0.1:1")
        click(R.id.btnQrRefresh)
        waitFor(R.id.qrStatus, str(R.string.tv_err_network))

        System.setProperty("obvarex.base", site.base)
        pairStart("AB12CD")
        pairStatus(200, """{"status":"pending"}""")
        click(R.id.btnQrRefresh)
        waitFor(R.id.qrStatus, str(R.string.tv_qr_waiting))
        click(R.id.btnQrBack)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.menuPanel).visibility)
        site.answer("/api/tv/pair/start", 200, """{"device_code":"dc-late","user_code":"LATE00"}""", delayMs = 300)
        click(R.id.btnQr); click(R.id.btnQrBack)   // the reply comes after the user left
        // Gives the late reply time to land and three polling intervals to pass; no status poll
        // may follow since the user left.
        Thread.sleep(1000); repeat(3) { nextPoll() }
        click(R.id.btnQr)
        waitFor(R.id.qrStatus, str(R.string.tv_qr_waiting))
        // Paused before any status poll, so none goes out during the ticks below.
        ctl.pause()
        repeat(3) { nextPoll() }
        assertEquals(4, site.server.requestCount)   // four starts, no status poll
    }

    @Test fun emailCode() {
        site.answer("/api/tv/email/start", 200, "{}")
        site.answer("/api/tv/email/verify", 200, """{"access_token":"mail-token"}""")
        open(); click(R.id.btnEmail)
        act.findViewById<TextView>(R.id.emailInput).text = "me@example.com"
        click(R.id.btnEmailSend)
        waitFor(R.id.emailStatus, str(R.string.tv_email_sent))
        // codeRow and codeInput are read straight off the activity.
        assertEquals(View.VISIBLE, act.codeRow.visibility)
        act.codeInput.setText("123456")
        click(R.id.btnEmailVerify)
        signedIn("mail-token")
        val sent = site.take("/api/tv/email/verify")
        assertEquals("me@example.com", sent.getString("email"))
        assertEquals("123456", sent.getString("code"))
    }

    @Test fun emailCodeErrors() {
        site.answer("/api/tv/email/start", 429, """{"detail":"Too many codes"}""")
        site.answer("/api/tv/email/verify", 400, """{"detail":"Wrong code"}""")
        open(); click(R.id.btnEmail)
        // An empty address and one without "@" are rejected locally with the generic error.
        for (bad in listOf("", "me.example.com")) {
            act.findViewById<TextView>(R.id.emailInput).text = bad
            click(R.id.btnEmailSend)
            assertEquals(str(R.string.tv_err_generic), text(R.id.emailStatus))
        }
        // A five-digit code is also rejected locally, so no request has reached the server.
        act.codeInput.setText("12345")
        click(R.id.btnEmailVerify)
        assertEquals(str(R.string.tv_err_generic), text(R.id.emailStatus))
        assertEquals(0, site.server.requestCount)

        act.findViewById<TextView>(R.id.emailInput).text = "me@example.com"
        click(R.id.btnEmailSend)
        waitFor(R.id.emailStatus, "Too many codes")
        // A failed send keeps the code row hidden.
        assertEquals(View.GONE, act.codeRow.visibility)
        act.codeInput.setText("654321")
        click(R.id.btnEmailVerify)
        waitFor(R.id.emailStatus, "Wrong code")
        // A failed verify shows the server's detail and leaves the activity open.
        assertTrue(!act.isFinishing)
    }

    @Test fun skip() {
        // Skip finishes at once with RESULT_CANCELED.
        open(); click(R.id.btnSkip)
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).resultCode)
    }
}
