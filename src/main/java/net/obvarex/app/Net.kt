/*
 * Sends blocking HTTP requests to the base URL (system property obvarex.base) and turns every outcome into a Reply. That
 * Reply holds the HTTP status with the parsed JSON body, or status -1 with null when the
 * connection can't be opened or any I/O fails. postJson and getJson each build their own
 * connection, share readReply for decoding and disconnect in finally. Each call can block for up
 * to the connect and read timeouts.
 */
package net.obvarex.app

import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Minimal HTTPS JSON client for the site's API endpoints. */
object Net {
    val BASE: String get() = System.getProperty("obvarex.base", "https://videosite.example")
    /**
     * The device model is cut to 48 characters.
     */
    val userAgent = "Obvarex-AndroidTV/2.5.1 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL.take(48)})"

    /**
     * status is -1 for transport failures, and json is null whenever the body is not a JSON
     * object, even with a 2xx status.
     */
    data class Reply(val status: Int, val json: JSONObject?)

    fun postJson(path: String, body: JSONObject): Reply {
        val conn: HttpURLConnection = try {
            (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
            }
        } catch (_: Exception) { return Reply(-1, null) }
        return try {
            // The body is written as UTF-8 and the stream is closed before the response is read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            readReply(conn)
        } catch (_: Exception) {
            Reply(-1, null)
        } finally { conn.disconnect() }
    }

    fun getJson(path: String): Reply {
        val conn: HttpURLConnection = try {
            (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
            }
        } catch (_: Exception) { return Reply(-1, null) }
        return try { readReply(conn) } catch (_: Exception) { Reply(-1, null) } finally { conn.disconnect() }
    }

    private fun readReply(conn: HttpURLConnection): Reply {
        val code = conn.responseCode
        // Non-2xx bodies come from errorStream, which may be null. In that case the text is empty
        // and json is null, giving for example Reply(404, null).
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val txt = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        val obj = try { JSONObject(txt) } catch (_: Exception) { null }
        return Reply(code, obj)
    }
}
