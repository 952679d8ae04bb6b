/*
 * Stores app state in the private "obvarex" SharedPreferences file, with each property reading
 * and writing its own key and writes committed asynchronously with apply(). Separate Prefs
 * instances over the same file see the same values. liveToken combines the stored token with
 * jwtExpMillis to drop expired logins.
 */
package net.obvarex.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject
import java.util.UUID

/** Tiny wrapper around SharedPreferences so we don't sprinkle key-strings across Activities. */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("obvarex", Context.MODE_PRIVATE)

    // Persisted bearer JWT. Null until login completes.
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    // "user has been asked once" — so re-entering the app doesn't re-prompt on every cold start.
    var tvPrompted: Boolean
        get() = sp.getBoolean("tv_prompted", false)
        set(v) = sp.edit().putBoolean("tv_prompted", v).apply()

    // Stable random id for this install. Generated on first access.
    fun deviceId(): String {
        // The id is a UUID with its dashes removed, so 32 hex characters, and it is reused on
        // every later call once stored.
        var d = sp.getString("device_id", null)
        if (d == null) {
            d = UUID.randomUUID().toString().replace("-", "")
            sp.edit().putString("device_id", d).apply()
        }
        return d
    }

    // Last-seen site language.
    var siteLang: String?
        get() = sp.getString("site_lang", null)
        set(v) = sp.edit().putString("site_lang", v).apply()

    // Last wall-clock (ms) the device was registered with the server.
    var lastRegisterAt: Long
        get() = sp.getLong("last_register_at", 0L)
        set(v) = sp.edit().putLong("last_register_at", v).apply()

    // FCM push token; null until one has been received.
    var fcmToken: String?
        get() = sp.getString("fcm_token", null)
        set(v) = sp.edit().putString("fcm_token", v).apply()

    // Client-side cache of whether this device is a TV.
    var isTvCached: Boolean
        get() = sp.getBoolean("is_tv", false)
        set(v) = sp.edit().putBoolean("is_tv", v).apply()

    // Counts how many times the POST_NOTIFICATIONS runtime dialog has been shown.
    var notifPromptCount: Int
        get() = sp.getInt("notif_prompt_count", 0)
        set(v) = sp.edit().putInt("notif_prompt_count", v).apply()

    // Stored JWT, unless it expired more than 30s ago; an expired token is cleared.
    fun liveToken(): String? {
        val t = token ?: return null
        val exp = jwtExpMillis(t) ?: return t  // can't parse → assume valid, let server arbitrate
        // This allows a 30-second grace period: a token whose exp is 20s in the past is still
        // returned, while one 31s past is cleared.
        if (exp <= System.currentTimeMillis() - 30_000) {
            // Clearing through the setter stores null, so later reads of token also return null.
            token = null
            return null
        }
        return t
    }

    companion object {
        /** Returns the JWT `exp` claim in epoch-ms, or null if the token is malformed / missing exp. */
        fun jwtExpMillis(token: String): Long? = try {
            // A JWT has the form header.payload.signature, and only the middle segment is decoded.
            val parts = token.split('.')
            if (parts.size < 2) {
                null
            } else {
                val payload = String(
                    Base64.decode(
                        parts[1],
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                    ),
                    Charsets.UTF_8
                )
                // The payload must be a JSON object, or the exception path returns null.
                val exp = JSONObject(payload).optLong("exp", -1L)
                // exp is in seconds, so 1000 becomes 1000000 ms. A zero, negative or missing exp
                // yields null, which liveToken treats as a valid token.
                if (exp > 0) exp * 1000L else null
            }
        } catch (_: Exception) { null }
    }
}
