/*
 * Each broadcast keeps the receiver alive with goAsync and schedules the next poll before running
 * this one, so polling continues even if this tick throws. The pending result is finished
 * afterward.
 */
package net.obvarex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** BroadcastReceiver that re-arms the next poll and runs one poll tick on a background thread. */
class PollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        PushPoller.schedule(context.applicationContext)
        thread {
            try { PushPoller.doPoll(context.applicationContext) }
            finally { try { pending.finish() } catch (_: Exception) {} }
        }
    }
}
