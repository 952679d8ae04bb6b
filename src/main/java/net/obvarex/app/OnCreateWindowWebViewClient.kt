/*
 * Handles the single navigation of a popup window by dispatching its URI through MainActivity's
 * host check, then tearing the popup view down.
 */
package net.obvarex.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** WebViewClient for the transient WebView that onCreateWindow() creates. The popup's first
 *  navigation is routed to the browser for external hosts or to the main WebView otherwise,
 *  and the transient WebView is destroyed. */
internal class OnCreateWindowWebViewClient(
    private val activity: MainActivity,
    private val tempView: WebView
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        if (uri != null) {
            // A URI without a host is checked as an empty host string.
            val host = uri.host ?: ""
            when {
                activity.isExternalHost(host) -> activity.openExternal(uri)
                else -> activity.webView.loadUrl(uri.toString())
            }
        }
        // This runs even when the request or its URL is null, and returning true stops the popup
        // from loading anything itself.
        tempView.destroy()
        return true
    }
}
