/*
 * Hosts the site in one WebView and routes every way into the activity through it: the launch,
 * notification taps in onCreate and onNewIntent, and the result of the TV sign-in. onCreate
 * records whether the device is a TV, wires link and popup handling, starts registration and the
 * poll schedule, loads the tapped URL or the root, then either opens the TV sign-in or asks for
 * the notification permission. Every page goes through load, which resolves paths against Net.BASE
 * and attaches prefs.liveToken() as a bearer header, so a token saved in onActivityResult applies
 * from the next load.
 */
package net.obvarex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.concurrent.thread

/**
 * The site in a WebView. Registers the device, arms the poll alarm (phones) and opens the
 * TV sign-in once on a TV without a live token. Notification taps arrive with "dfx_*" extras.
 */
class MainActivity : Activity() {

    /**
     * Public so MainActivityTest can read the loaded URL, headers and clients through its shadow.
     */
    lateinit var webView: WebView
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Infix and binds tighter than ==, so only the type bits of uiMode are compared; this
        // choice decides the TV branch (sign-in) versus the phone branch (permission) below.
        val isTv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION
        // Written before schedule runs: nothingOnTv shows that with this flag set, scheduling,
        // polling and FCM all do nothing.
        prefs.isTvCached = isTv

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Without this, target=_blank links and window.open never reach onCreateWindow.
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // Base host, its subdomains and host-less URLs such as about:blank return false,
                // so the WebView loads them itself.
                if (!isExternalHost(uri.host ?: "")) return false
                openExternal(uri)
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // The popup's first URL is judged by its own client: per linksAndPopups a site URL
                // is loaded into the main webView and an outside one opens an ACTION_VIEW intent.
                val temp = WebView(this@MainActivity)
                temp.webViewClient = OnCreateWindowWebViewClient(this@MainActivity, temp)
                (resultMsg?.obj as? WebView.WebViewTransport ?: return false).webView = temp
                // Delivers temp to the WebView that asked; when obj is not a transport, the false
                // return above refuses the popup.
                resultMsg.sendToTarget()
                return true
            }
        }
        setContentView(webView)

        // Network work stays off the main thread, and any Exception is swallowed so a failed
        // registration does not stop startup.
        thread { try { PushPoller.registerDevice(applicationContext, isTv) } catch (_: Exception) {} }
        PushPoller.schedule(applicationContext)
        if (!openFromNotification(intent)) load("/")

        if (isTv) {
            // The flag is set before launching, so a later start without a token goes straight to
            // the site.
            if (prefs.liveToken() == null && !prefs.tvPrompted) {
                prefs.tvPrompted = true
                startActivityForResult(Intent(this, TvLoginActivity::class.java), REQ_TV_LOGIN)
            }
        } else if (Build.VERSION.SDK_INT >= 33 && prefs.notifPromptCount < 2 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Counted before asking: startOnPhone traces 1 after the first launch, still 1 once
            // granted, then 2, after which 2 < 2 fails and no more requests are made.
            prefs.notifPromptCount += 1
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        }
    }

    override fun onResume() {
        super.onResume()
        PushPoller.pollNow(applicationContext)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() on the tap that brought the running activity forward.
        setIntent(intent)
        openFromNotification(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result carrying a token extra acts; resultCode is not checked.
        val tok = data?.getStringExtra("token")
        if (requestCode == REQ_TV_LOGIN && tok != null) { prefs.token = tok; load("/") }
    }

    /** Loads a notification's "dfx_url" and reports the click; false when the intent has none. */
    private fun openFromNotification(i: Intent?): Boolean {
        // Missing dfx_fid or dfx_pid extras read as 0 below.
        val url = i?.getStringExtra("dfx_url") ?: return false
        load(url)
        PushPoller.reportEvent("click", i.getIntExtra("dfx_fid", 0), i.getIntExtra("dfx_pid", 0))
        return true
    }

    /** A path joins the site's base, a full URL loads as it is; a live token goes along. */
    private fun load(pathOrUrl: String) {
        val url = if (Uri.parse(pathOrUrl).scheme != null) pathOrUrl else Net.BASE + pathOrUrl
        val tok = prefs.liveToken()
        webView.loadUrl(url, if (tok == null) emptyMap() else mapOf("Authorization" to "Bearer $tok"))
    }

    /** Site hosts are the base host and its subdomains; an empty host stays inside. */
    fun isExternalHost(host: String): Boolean {
        // With no host in Net.BASE, nothing is external.
        val site = Uri.parse(Net.BASE).host ?: return false
        // The dot keeps lookalikes out: for host h, "cdn.h" is inside but "noth" is outside.
        return host.isNotEmpty() && host != site && !host.endsWith(".$site")
    }

    fun openExternal(uri: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    companion object {
        /**
         * Request codes tell onActivityResult which launch returned; only REQ_TV_LOGIN has a
         * result branch.
         */
        private const val REQ_TV_LOGIN = 1
        private const val REQ_NOTIF = 2
    }
}
