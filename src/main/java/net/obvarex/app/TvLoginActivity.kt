/*
 * Runs a TV sign-in screen with three panels: a menu, QR pairing, and an email-code fallback.
 * Network calls run on background threads and post their results back to the main looper. Every UI
 * and state change happens there. QR pairing is a loop: startPairing obtains a device code, then
 * pollPairStatus reschedules itself every 3 seconds until approval, expiry or cancellation. The
 * pairRun counter ties each in-flight reply to the run that started it, so stopPolling invalidates
 * older replies. A non-blank access token ends the screen with RESULT_OK.
 */
package net.obvarex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * TV sign-in screen.
 *
 * The QR + short-code hand-off: the TV asks the server for a device code, shows the
 * QR/code, and polls `/api/tv/pair/status` every few seconds. When the poll returns
 * `status:"approved"`, the access token is persisted through [Prefs].
 *
 * The email + 6-digit-code flow is the fallback.
 *
 * "Skip" returns RESULT_CANCELED.
 */
class TvLoginActivity : Activity() {

    /**
     * Main-thread handler; background threads deliver every reply through it, and it also carries
     * the delayed poll runnable.
     */
    val ui = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs

    // QR pairing state.
    private var deviceCode: String? = null
    /**
     * Wall-clock deadline in epoch milliseconds, checked before each poll is sent.
     */
    private var pairExpireAt: Long = 0
    /**
     * Gate checked at the top of pollPairStatus, so a poll that is already queued does nothing
     * once polling is cleared.
     */
    var polling = false
    private var pairRun = 0   // bumped by stopPolling: a reply to an earlier request is dropped
    /**
     * A single shared instance, so ui.removeCallbacks(pollTask) in stopPolling can find and cancel
     * a scheduled poll.
     */
    val pollTask = Runnable { pollPairStatus() }

    // Panels + views, wired in onCreate.
    private lateinit var menuPanel: LinearLayout
    private lateinit var qrPanel: LinearLayout
    private lateinit var emailPanel: LinearLayout
    private lateinit var qrImage: ImageView
    private lateinit var qrCodeText: TextView
    lateinit var qrStatus: TextView
    private lateinit var emailInput: EditText
    lateinit var codeInput: EditText
    lateinit var codeRow: LinearLayout
    lateinit var emailStatus: TextView
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_tv_login)

        menuPanel = findViewById(R.id.menuPanel)
        qrPanel = findViewById(R.id.qrPanel)
        emailPanel = findViewById(R.id.emailPanel)
        qrImage = findViewById(R.id.qrImage)
        qrCodeText = findViewById(R.id.qrCodeText)
        qrStatus = findViewById(R.id.qrStatus)
        emailInput = findViewById(R.id.emailInput)
        codeInput = findViewById(R.id.codeInput)
        codeRow = findViewById(R.id.codeRow)
        emailStatus = findViewById(R.id.emailStatus)
        statusText = findViewById(R.id.statusText)

        findViewById<Button>(R.id.btnQr).setOnClickListener { showPanel(qrPanel); startPairing() }
        findViewById<Button>(R.id.btnEmail).setOnClickListener { showPanel(emailPanel); emailInput.requestFocus() }
        findViewById<Button>(R.id.btnSkip).setOnClickListener { setResult(RESULT_CANCELED); finish() }
        findViewById<Button>(R.id.btnQrRefresh).setOnClickListener { startPairing() }
        findViewById<Button>(R.id.btnQrBack).setOnClickListener { stopPolling(); showPanel(menuPanel) }
        findViewById<Button>(R.id.btnEmailSend).setOnClickListener { sendEmailCode() }
        findViewById<Button>(R.id.btnEmailVerify).setOnClickListener { verifyEmailCode() }
        findViewById<Button>(R.id.btnEmailBack).setOnClickListener { showPanel(menuPanel) }

        // Starting on the menu also runs stopPolling through showPanel, which is harmless before
        // any pairing has begun.
        showPanel(menuPanel)
        findViewById<Button>(R.id.btnQr).requestFocus()
    }

    /**
     * Shows exactly one panel by identity comparison and clears the shared status line; switching
     * to any panel other than the QR panel also stops polling.
     */
    private fun showPanel(panel: View) {
        statusText.text = ""
        menuPanel.visibility = if (panel === menuPanel) View.VISIBLE else View.GONE
        qrPanel.visibility = if (panel === qrPanel) View.VISIBLE else View.GONE
        emailPanel.visibility = if (panel === emailPanel) View.VISIBLE else View.GONE
        if (panel !== qrPanel) stopPolling()
    }

    // ---------- QR pairing ----------

    fun startPairing() {
        // Invalidates any earlier start or poll reply before capturing the new run number, so a
        // late response from a previous code cannot overwrite this one.
        stopPolling()
        val run = pairRun
        deviceCode = null
        qrStatus.setText(R.string.tv_working)
        qrImage.setImageBitmap(null)
        qrCodeText.text = "· · · · · ·"
        thread {
            // The device name is capped at 40 characters of the model string.
            val r = Net.postJson("/api/tv/pair/start", JSONObject().put("device_name", "TV · ${Build.MODEL.take(40)}"))
            ui.post {
                if (run != pairRun) return@post
                val b = r.json
                if (r.status == 200 && b != null) {
                    deviceCode = b.optString("device_code")
                    // The expiry defaults to 600 s when absent; multiplying by 1000L keeps the
                    // product a Long, giving 600000 ms.
                    pairExpireAt = System.currentTimeMillis() + b.optInt("expires_in", 600) * 1000L
                    val userCode = b.optString("user_code")
                    // Spaces out each character for readability on a TV, e.g. "AB12CD" becomes "A
                    // B 1 2 C D".
                    qrCodeText.text = userCode.chunked(1).joinToString(" ")
                    val qrUrl = b.optString("qr_url", "https://tvapp.example/tv?code=$userCode")
                    renderQr(qrUrl)
                    qrStatus.setText(R.string.tv_qr_waiting)
                    polling = true
                    // The first status poll runs 3 seconds after the code is shown.
                    ui.postDelayed(pollTask, 3000)
                } else {
                    qrStatus.text = detailOrDefault(b, R.string.tv_err_network)
                }
            }
        }
    }

    fun pollPairStatus() {
        // A poll does nothing if polling was stopped or no device code has been received yet.
        if (!polling) return
        val code = deviceCode ?: return
        // Expiry is detected locally, so no request is sent for a code already past its deadline.
        if (System.currentTimeMillis() > pairExpireAt) {
            qrStatus.setText(R.string.tv_qr_expired)
            // Auto-restart with a fresh code so the casual TV user never sees a dead QR.
            startPairing()
            return
        }
        // Captured before the request so the reply can be discarded if stopPolling runs while it
        // is in flight.
        val run = pairRun
        thread {
            val r = Net.postJson("/api/tv/pair/status", JSONObject().put("device_code", code))
            ui.post {
                if (run != pairRun) return@post
                val b = r.json
                // Only a 200 reply with status "approved" signs in; "expired" and a 404 restart
                // pairing. Any other result, such as a pending status, a server error or a failed
                // request, schedules another poll in 3 seconds.
                if (r.status == 200 && b != null && b.optString("status") == "approved") {
                    finishWithToken(b)
                } else if (r.status == 200 && b != null && b.optString("status") == "expired") {
                    qrStatus.setText(R.string.tv_qr_expired)
                    startPairing()
                } else if (r.status == 404) {
                    // Unknown code — restart from scratch.
                    qrStatus.setText(R.string.tv_qr_expired)
                    startPairing()
                } else {
                    // Still pending or transient — keep polling.
                    ui.postDelayed(pollTask, 3000)
                }
            }
        }
    }

    private fun stopPolling() {
        polling = false
        // Bumping the run number makes every reply from a request started before this call return
        // early.
        pairRun++
        ui.removeCallbacks(pollTask)
    }

    /**
     * Draws the encoded module matrix one pixel at a time into a 720×720 bitmap, with a one-module
     * margin and medium error correction.
     */
    private fun renderQr(content: String) {
        try {
            val size = 720
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            qrImage.setImageBitmap(bmp)
        } catch (e: Exception) {
            // If encoding fails, the image is left blank; the user code text stays visible.
            qrImage.setImageBitmap(null)
        }
    }

    // ---------- Email + 6-digit-code fallback ----------

    private fun sendEmailCode() {
        val email = emailInput.text.toString().trim()
        // This is only a minimal check: the email must be non-empty and contain "@". Anything else
        // shows the generic error without a request.
        if (email.isEmpty() || !email.contains("@")) {
            emailStatus.text = getString(R.string.tv_err_generic); return
        }
        emailStatus.setText(R.string.tv_working)
        // The background work is handed to a separate closure object that receives this activity.
        thread(block = TvLoginActivitySendEmailCodeClosure(email, this))
    }

    private fun verifyEmailCode() {
        val email = emailInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        // Only the length is checked here, so any six characters pass to the verify call.
        if (code.length != 6) { emailStatus.text = getString(R.string.tv_err_generic); return }
        emailStatus.setText(R.string.tv_working)
        thread(block = TvLoginActivityVerifyEmailCodeClosure(email, code, this))
    }

    /**
     * Prefers a non-blank "detail" string from the server body, e.g. {"detail":"Too many
     * attempts"}. A missing body or a blank detail falls back to the given string resource.
     */
    fun detailOrDefault(b: JSONObject?, default: Int): String =
        b?.optString("detail")?.takeIf { it.isNotBlank() } ?: getString(default)

    fun finishWithToken(b: JSONObject) {
        stopPolling()
        val tok = b.optString("access_token")
        // With a blank token the screen stays open showing an error, and polling has already been
        // stopped.
        if (tok.isBlank()) { statusText.setText(R.string.tv_err_generic); return }
        // The token is stored in Prefs and also returned in the result intent under the "token"
        // extra.
        prefs.token = tok
        statusText.setText(R.string.tv_success)
        setResult(Activity.RESULT_OK, Intent().putExtra("token", tok))
        finish()
    }

    /**
     * Pausing stops the loop and invalidates in-flight replies, so no poll runs while the screen
     * is hidden.
     */
    override fun onPause() { stopPolling(); super.onPause() }

    override fun onResume() {
        super.onResume()
        // Resume only restarts pairing when the QR panel was on screen. An existing code is polled
        // right away, and a missing one triggers a fresh start.
        if (qrPanel.visibility != View.VISIBLE) return
        if (deviceCode == null) startPairing() else { polling = true; pollPairStatus() }
    }
}
