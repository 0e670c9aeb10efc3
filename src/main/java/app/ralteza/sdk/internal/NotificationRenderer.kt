/*
 * Builds and posts one notification from a RaltezaNotification, on a high-importance channel
 * created here. The body and each button open RaltezaClickActivity through a PendingIntent that
 * carries every rawData entry as an extra; buttons also carry their id. If an image URL is given,
 * it is downloaded on the calling thread before posting, so show blocks while the download runs.
 */
package app.ralteza.sdk.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import app.ralteza.sdk.RaltezaClickActivity
import app.ralteza.sdk.RaltezaNotification
import java.net.HttpURLConnection
import java.net.URL

object NotificationRenderer {

    private const val CHANNEL_ID = "ralteza"

    fun show(context: Context, n: RaltezaNotification, rawData: Map<String, String>) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating a channel with an id that already exists does
        // not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        // Fall back to a built-in system drawable when the app has no icon.
        val smallIcon = context.applicationInfo.icon.let {
            if (it != 0) it else android.R.drawable.stat_notify_chat
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(clickIntent(context, rawData, actionId = null))

        // The expandable text style applies unless an image loads, in which case the big-picture
        // style below replaces it.
        if (n.body != null) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
        }

        // Optional big-picture image. Best-effort: if the download fails or
        // times out we still show the text notification.
        n.imageUrl?.let { url ->
            val bitmap = downloadBitmap(url)
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                // Passing a null bigLargeIcon hides the large icon while the notification is
                // expanded, so the bitmap is not shown twice.
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(n.body)
                )
            }
        }

        // Up to 3 action buttons.
        n.buttons.take(3).forEach { btn ->
            builder.addAction(
                0,
                btn.label,
                clickIntent(context, rawData, actionId = btn.id)
            )
        }

        // Stable id: collapse_key wins, else the campaign id.
        val notifId = (n.collapseKey ?: n.campaignId).hashCode()
        // Posting reuses the id, so a second notification with the same collapseKey, for example
        // "promo", replaces the first. Different keys can still collide, because the id comes from
        // a hashCode.
        try {
            nm.notify(notifId, builder.build())
        } catch (e: SecurityException) {
            // Not allowed to post notifications; silently skip.
        }
    }

    /// Build a PendingIntent that starts RaltezaClickActivity carrying the
    /// click payload.
    private fun clickIntent(
        context: Context,
        rawData: Map<String, String>,
        actionId: String?
    ): PendingIntent {
        val intent = Intent(context, RaltezaClickActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            rawData.forEach { (k, v) -> putExtra(k, v) }
            if (actionId != null) putExtra("ph_action_id", actionId)
        }
        // Each button needs its own request code. Otherwise FLAG_UPDATE_CURRENT would reuse one
        // PendingIntent and overwrite the extras of the others. For campaign "c1" and button
        // "yes", the code is "c1yes".hashCode(), while the body uses "c1". A missing campaign id
        // becomes "null".
        val requestCode = (rawData["ph_campaign_id"] + (actionId ?: "")).hashCode()
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    private fun downloadBitmap(url: String): Bitmap? {
        return try {
            // Any failure, including a non-HTTP URL failing this cast, is caught below and returns
            // null, so show falls back to text.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }
}
