package app.ralteza.sdk

import android.content.Context
import app.ralteza.sdk.internal.NotificationRenderer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Renders a Ralteza data-push when FCM delivers it.
 *
 * [handleRemoteMessage] is the context-explicit core. [onMessageReceived] is one path that
 * calls it.
 */
public open class RaltezaMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Render when this is a Ralteza push; other messages are ignored here.
        handleRemoteMessage(this, message)
    }

    override fun onNewToken(token: String) {
        // Passes the refreshed FCM token on to Ralteza.
        Ralteza.onNewToken(this, token)
    }

    public companion object {

        /**
         * Returns `true` when [message] was a Ralteza push and was handled (the Ralteza marker
         * + campaign id are present), `false` otherwise so a non-Ralteza FCM message is untouched.
         *
         * Builds the [RaltezaNotification], fires the delivered beacon through [Ralteza.reportDelivered],
         * and posts the rendered notification via [NotificationRenderer].
         */
        @JvmStatic
        public fun handleRemoteMessage(context: Context, message: RemoteMessage): Boolean {
            val data = message.data
            // Render only when our marker and campaign id are present. Anything else is not
            // a Ralteza push; leave it entirely to whatever else handles it.
            val notification = RaltezaNotification.fromData(data) ?: return false

            // The beacon and the renderer both get the application context rather than the passed
            // one.
            val application = context.applicationContext

            // The delivered beacon fires on receipt.
            Ralteza.reportDelivered(application, notification.campaignId)

            // The renderer also receives the raw data map, not just the parsed notification.
            NotificationRenderer.show(application, notification, message.data)
            // Reached only after both calls return; an exception from either propagates instead of
            // returning false.
            return true
        }
    }
}
