/*
 * Shows notifications for items the server holds for this device, keeps the device registered with
 * the server, and sets the wake-up alarm for background polling. schedule sets a single alarm
 * about 15 minutes ahead that is delivered as a broadcast to PollReceiver; pollNow runs doPoll on
 * a new thread, and doPoll fetches pending items through Net and hands each one to show, which
 * showExternal also uses. doPoll calls registerDevice when the last successful registration is
 * more than 24 hours old or when the server asks for it. TV devices, as reported by
 * Prefs.isTvCached, never schedule or poll.
 */
package net.obvarex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Bildirim yoklama, bildirim gösterimi ve sunucuya cihaz kaydı.
object PushPoller {
  private const val CHANNEL_ID = "dfx_general"
  const val SALES_CHANNEL_ID = "dfx_sales"   // VIP satış bildirimi (kasa sesi)

  /**
   * On API 26+ each channel is created only when it is missing, so an existing channel keeps its
   * name, sound and importance even if the values here change.
   */
  fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < 26) return
    val nm = ctx.getSystemService(NotificationManager::class.java)
    if (nm.getNotificationChannel(CHANNEL_ID) == null) {
      val ch = NotificationChannel(CHANNEL_ID, "Bildirimler", NotificationManager.IMPORTANCE_DEFAULT)
      ch.description = "Yeni bölümler ve duyurular"
      nm.createNotificationChannel(ch)
    }
    if (nm.getNotificationChannel(SALES_CHANNEL_ID) == null) {
      // Satış: yüksek öncelik + özel kasa sesi (res/raw/cash_register).
      val snd = Uri.parse("android.resource://${ctx.packageName}/${R.raw.cash_register}")
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      val ch = NotificationChannel(SALES_CHANNEL_ID, "Satış Bildirimleri",
        NotificationManager.IMPORTANCE_HIGH)
      ch.description = "VIP üyelik satışları (yalnız yönetici hesabı)"
      ch.setSound(snd, attrs)
      ch.enableVibration(true)
      ch.enableLights(true)
      nm.createNotificationChannel(ch)
    }
  }

  private const val ACTION_POLL = "net.obvarex.app.POLL"
  private fun alarmIntent(ctx: Context): PendingIntent {
    // Alarm, PollReceiver'a yayın olarak gelir.
    val i = Intent(ctx, PollReceiver::class.java).setAction(ACTION_POLL)
    // The fixed request code 100 and FLAG_UPDATE_CURRENT make every call return the same
    // PendingIntent, so a new schedule call replaces any pending alarm instead of adding a second
    // one.
    return PendingIntent.getBroadcast(ctx, 100, i,
      PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0))
  }

  /** ~15 dk sonrası için yoklama alarmı kurar. */
  fun schedule(ctx: Context) {
    if (Prefs(ctx).isTvCached) return   // TV: arka plan yoklama yok
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // 15 * 60 * 1000 = 900000 ms, which fits in Int and is widened to Long when added to the
    // current time.
    val at = System.currentTimeMillis() + 15 * 60 * 1000
    try {
      // setAndAllowWhileIdle lets the alarm fire during Doze. Any exception here is swallowed, and
      // in that case no alarm is set.
      if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx))
      else @Suppress("DEPRECATION") am.set(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx))
    } catch (_: Exception) {}
  }

  /**
   * Kept only in memory, so it resets to 0 when the process restarts and the first pollNow after
   * that always runs.
   */
  private var lastPollAt = 0L
  /** Anlık yoklama ayrı bir Thread'de; force yoksa 2 dakikada birden sık çalışmaz. */
  fun pollNow(ctx: Context, force: Boolean = false) {
    if (Prefs(ctx).isTvCached) return
    val now = System.currentTimeMillis()
    // Example: if the last poll was 90 s ago, 90000 < 120000 and the call returns; force skips
    // this check. The timestamp is stored before the thread starts, so a poll that fails still
    // counts.
    if (!force && now - lastPollAt < 2 * 60 * 1000) return
    lastPollAt = now
    // The thread keeps only the application context, not the caller's context.
    Thread { try { doPoll(ctx.applicationContext) } catch (_: Exception) {} }.start()
  }

  fun registerDevice(ctx: Context, isTv: Boolean) {
    val p = Prefs(ctx)
    // Mobilde güncel FCM token'ı en çok 8 sn beklenir; alınamazsa kayıtlı token'la devam edilir.
    if (!isTv) {
      try {
        // Tasks.await blocks for up to 8 seconds, so registerDevice has to run off the main
        // thread. Errors and timeouts fall through to the stored token.
        val tok = Tasks.await(FirebaseMessaging.getInstance().token, 8, TimeUnit.SECONDS)
        if (!tok.isNullOrEmpty()) p.fcmToken = tok
      } catch (_: Throwable) { /* token o an yok — kayıt yine de tamamlansın */ }
    }
    // lang falls back to the system language only when no site language is saved.
    val body = JSONObject().put("device_id", p.deviceId()).put("platform", if (isTv) "tv" else "mobile")
      .put("lang", p.siteLang ?: defaultLang())
      .put("app_version", "2.5.1")
    // A TV registration never sends a token, even if one is stored.
    val ft = if (isTv) null else p.fcmToken
    if (!ft.isNullOrEmpty()) body.put("fcm_token", ft)
    // lastRegisterAt changes only on a 2xx reply, so a failed registration is tried again on the
    // next doPoll.
    if (Net.postJson("/api/app/device/register", body).status in 200..299)
      p.lastRegisterAt = System.currentTimeMillis()
  }

  private fun defaultLang(): String {
    val l = Locale.getDefault().language.lowercase()
    // Example: a system language of "fr" is not in the list and gives "en".
    return if (l in listOf("tr", "en", "de", "es", "pt")) l else "en"
  }

  /**
   * Yoklama: son kayıt 24 saatten eskiyse ya da sunucu isterse cihazı yeniden kaydeder,
   * ardından bekleyen bildirimleri çekip gösterir.
   */
  fun doPoll(ctx: Context) {
    try {
      val p = Prefs(ctx)
      if (p.isTvCached) return
      val did = p.deviceId()
      // 24 hours = 86400000 ms. A stored value of 0 always triggers registration.
      if (System.currentTimeMillis() - p.lastRegisterAt > 24L * 60 * 60 * 1000) {
        registerDevice(ctx, p.isTvCached)
      }
      // A reply without a JSON body ends the poll silently.
      val resp = Net.getJson("/api/app/notifications/poll?device_id=$did").json ?: return
      // When the server asks for registration, any notifications in this same reply are not shown.
      if (resp.optBoolean("register", false)) { registerDevice(ctx, p.isTvCached); return }
      val list = resp.optJSONArray("notifications") ?: return
      for (i in 0 until list.length()) {
        val o = list.optJSONObject(i) ?: continue
        // A missing id falls back to the current time mod 100000. For example, a time ending in
        // ...12345 gives id 12345, which can collide with a real id.
        val id = o.optInt("id", (System.currentTimeMillis() % 100000).toInt())
        val title = o.optString("title", "Obvarex")
        val body = o.optString("body", "")
        val url = o.optString("url", "/")
        val image = o.optString("image", "")
        val fid = o.optInt("fid", 0)
        val pid = o.optInt("pid", 0)
        val kind = o.optString("kind", "")
        show(ctx, id, title, body, url, image, fid, pid, kind)
      }
    } catch (_: Exception) {}
  }

  /** Görseli indir (HTTPS). Başarısızsa normal metin bildirimine düşer. */
  private fun fetchBitmap(url: String): Bitmap? {
    if (!url.startsWith("https://")) return null
    var c: HttpURLConnection? = null
    return try {
      c = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10000; readTimeout = 10000
        setRequestProperty("User-Agent", Net.userAgent)
      }
      // decodeStream returns null for data it cannot decode. The network read runs on the caller's
      // thread.
      c.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) { null } finally { c?.disconnect() }
  }

  /**
   * Dışarıdan gelen bildirimi gösterir.
   * Bildirim kimliği: fid doluysa o, değilse pid + 1e6, ikisi de yoksa zamandan türetilir.
   */
  fun showExternal(ctx: Context, title: String, body: String, url: String, image: String,
                   fid: Int, pid: Int, kind: String = "") {
    val notifId = when {
      fid > 0 -> fid
      // Example: fid 0 and pid 42 give notification id 1000042.
      pid > 0 -> pid + 1_000_000   // fid kimlikleriyle çakışmasın diye ofset
      else -> (System.currentTimeMillis() % 100000).toInt()
    }
    show(ctx, notifId, title, body, url, image, fid, pid, kind)
  }

  /**
   * Bildirim olayını (istatistik) sunucuya bildirir. Arka plana atar, HATA YUTAR — push akışını
   * asla bozmasın.
   */
  fun reportEvent(kind: String, fid: Int, pid: Int) {
    // Events that carry neither id are dropped.
    if (fid <= 0 && pid <= 0) return
    Thread {
      try {
        val body = JSONObject().put("kind", kind).put("ch", "app").put("fid", fid).put("pid", pid)
        Net.postJson("/api/push/event", body)
      } catch (_: Exception) { /* sessiz */ }
    }.start()
  }

  /**
   * Performs network I/O through fetchBitmap, so it must be called off the main thread, as
   * doPoll's thread is.
   */
  private fun show(ctx: Context, id: Int, title: String, body: String, url: String, image: String,
                   fid: Int = 0, pid: Int = 0, kind: String = "") {
    ensureChannel(ctx)
    val isSale = kind == "sale"   // VIP satış bildirimi
    val open = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
      .putExtra("dfx_url", url)
      .putExtra("dfx_fid", fid)
      .putExtra("dfx_pid", pid)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    // The notification id is used as the request code, so each id has its own PendingIntent. A
    // later notification with the same id overwrites the extras.
    val pi = PendingIntent.getActivity(ctx, id, open,
      PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0))
    // Satış bildirimi ayrı kanal + özel kasa sesi.
    val b = if (Build.VERSION.SDK_INT >= 26)
              // Only sale notifications use the high-importance channel; all others go to the
              // general one.
              Notification.Builder(ctx, if (isSale) SALES_CHANNEL_ID else CHANNEL_ID)
            else @Suppress("DEPRECATION") Notification.Builder(ctx).setPriority(if (isSale) Notification.PRIORITY_HIGH else Notification.PRIORITY_DEFAULT)
    // Eski Android (<8): kanal yok → sesi bildirimde doğrudan ver.
    // 26+ için ses kanaldan gelir (ensureChannel'da belirlendi), tekrar eklenmez.
    if (isSale && Build.VERSION.SDK_INT < 26) {
      b.setSound(Uri.parse("android.resource://${ctx.packageName}/${R.raw.cash_register}"))
      @Suppress("DEPRECATION") b.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
    }
    b.setContentTitle(title)
     .setContentText(body)
     .setSmallIcon(R.drawable.ic_notif)
     .setAutoCancel(true)
     .setContentIntent(pi)
     .setStyle(Notification.BigTextStyle().bigText(body))
    // If there is no image, or the download fails, the BigTextStyle set above is kept.
    if (image.isNotEmpty()) {
      val bmp = fetchBitmap(image)
      if (bmp != null) {
        // Görsel varsa BigPicture stiline geçilir.
        b.setStyle(Notification.BigPictureStyle().bigPicture(bmp).setSummaryText(body))
        b.setLargeIcon(bmp)
      }
    }
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // The "shown" event is reported only after notify succeeds. Reusing an id replaces the
    // notification already shown with that id.
    try { nm.notify(id, b.build()); reportEvent("shown", fid, pid) }   // gösterim istatistiği
    catch (_: SecurityException) { /* POST_NOTIFICATIONS verilmediyse */ }
  }
}
