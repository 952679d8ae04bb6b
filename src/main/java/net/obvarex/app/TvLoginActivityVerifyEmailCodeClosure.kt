/*
 * Posts the email and code to the verify endpoint, then on activity.ui either passes the reply
 * JSON to finishWithToken or shows an error in emailStatus.
 */
package net.obvarex.app

import org.json.JSONObject

/** Step 2: verify the code and finish with the returned token. */
internal class TvLoginActivityVerifyEmailCodeClosure(
    private val email: String,
    private val code: String,
    private val activity: TvLoginActivity,
) : () -> Unit {
    override fun invoke() {
        val reply = Net.postJson(
            "/api/tv/email/verify",
            JSONObject().put("email", email).put("code", code),
        )
        activity.ui.post {
            val json = reply.json
            // A 200 reply with no parsed body, or with no access_token, is treated as a failure.
            if (reply.status == 200 && json != null && json.has("access_token")) {
                activity.finishWithToken(json)
            } else {
                activity.emailStatus.text = activity.detailOrDefault(json, R.string.tv_err_generic)
            }
        }
    }
}
