package net.obvarex.app

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The site for a test: a loopback server answering each path as set in [answer], else 404; Net's base points at it. */
class Site : ExternalResource() {
    val server = MockWebServer()
    private val answers = ConcurrentHashMap<String, MockResponse>()
    private val seen = mutableListOf<RecordedRequest>()
    val base get() = server.url("").toString().removeSuffix("/")

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("obvarex.base", base)
    }

    override fun after() = server.shutdown()

    fun answer(path: String, code: Int, body: String, delayMs: Long = 0) {
        answers[path] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    /** The JSON body (a GET's query) of the next request to [path], waiting up to 5 s for it. */
    fun take(path: String): JSONObject {
        while (true) {
            seen.firstOrNull { it.path!!.startsWith(path) }?.let {
                seen.remove(it)
                val url = it.requestUrl!!
                return if (it.method == "GET") JSONObject(url.queryParameterNames.associateWith(url::queryParameter))
                else JSONObject(it.body.readUtf8())
            }
            seen += server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
        }
    }
}

/** Runs the main looper until [done] holds, while background threads finish their work. */
fun idleUntil(done: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
