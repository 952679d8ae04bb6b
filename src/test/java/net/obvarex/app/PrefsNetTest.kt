/*
 * Checks the expiry rule in Prefs.liveToken and the status and body handling of Net's JSON helpers
 * against the Site server.
 */
package net.obvarex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

/** Login expiry and the HTTP client. */
@RunWith(RobolectricTestRunner::class)
class PrefsNetTest {
    @get:Rule val site = Site()

    /**
     * Only the payload is real base64url without padding; header and signature are fixed, so only
     * the payload's claims matter.
     */
    private fun jwt(payload: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

    @Test fun liveTokenDropsOnlyExpiredLogins() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val now = System.currentTimeMillis() / 1000
        // Tokens 20 s past exp, without exp or not a JWT are kept; at 31 s past it is dropped and
        // the stored token cleared, so the cutoff lies between them.
        for (kept in listOf(jwt("""{"exp":${now - 20}}"""), jwt("""{"sub":"u"}"""), "not-a-jwt")) {
            prefs.token = kept
            assertEquals(kept, prefs.liveToken())
        }
        prefs.token = jwt("""{"exp":${now - 31}}""")
        assertNull(prefs.liveToken())
        assertNull(prefs.token)
    }

    @Test fun httpClient() {
        site.answer("/api/x", 201, """{"ok":true}""")
        // "ü" checks that the body goes out as UTF-8 and arrives intact.
        val reply = Net.postJson("/api/x", JSONObject().put("a", "ü"))
        assertEquals(201, reply.status)
        assertEquals(true, reply.json!!.getBoolean("ok"))
        assertEquals("ü", site.take("/api/x").getString("a"))
    }

    @Test fun httpClientErrors() {
        site.answer("/text", 200, "<html>")
        site.answer("/bad", 422, """{"detail":"bad input"}""")
        // A non-JSON body keeps its status with json null; an error status still parses its JSON;
        // an unknown path gets 404.
        assertEquals(Net.Reply(200, null), Net.getJson("/text"))
        val bad = Net.postJson("/bad", JSONObject())
        assertEquals(422, bad.status)
        assertEquals("bad input", bad.json!!.getString("detail"))
        assertEquals(Net.Reply(404, null), Net.getJson("/none"))
        // Loopback port 1 refuses connections, which both helpers report as status -1 rather than
        // throwing.
        System.setProperty("obvarex.base", "http://127.0.0.1:1")
        assertEquals(Net.Reply(-1, null), Net.getJson("/x"))
        assertEquals(Net.Reply(-1, null), Net.postJson("/x", JSONObject()))
    }
}
