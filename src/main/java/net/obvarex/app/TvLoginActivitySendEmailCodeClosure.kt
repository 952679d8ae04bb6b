/*
 * Posts the email to the start endpoint, then, inside activity.ui.post, either reveals and focuses
 * the code row or shows the error detail from the reply.
 */
package net.obvarex.app

import android.view.View
import org.json.JSONObject

/** Step 1 of email pairing: ask the server to send a code to the given address. */
internal class TvLoginActivitySendEmailCodeClosure(
    private val email: String,
    private val activity: TvLoginActivity,
) : () -> Unit {
    override fun invoke() {
        val reply = Net.postJson("/api/tv/email/start", JSONObject().put("email", email))
        activity.ui.post {
            // Only status 200 counts as success; any other status, including a body that did not
            // parse, falls to the error text.
            if (reply.status == 200) {
                activity.emailStatus.text = activity.getString(R.string.tv_email_sent)
                activity.codeRow.visibility = View.VISIBLE
                activity.codeInput.requestFocus()
            } else {
                activity.emailStatus.text = activity.detailOrDefault(reply.json, R.string.tv_err_generic)
            }
        }
    }
}
