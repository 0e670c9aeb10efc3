package app.ralteza.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.ralteza.sdk.internal.ApiClient
import app.ralteza.sdk.internal.DeviceInfo
import app.ralteza.sdk.internal.Storage
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ralteza — entry point of the Android SDK.
 *
 * Call [init] once (e.g. in your Application.onCreate) with your [RaltezaConfig],
 * then use [onClick] to handle notifications the user taps.
 */
object Ralteza {
    const val SDK_VERSION = "0.1.0"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls still run.
     * IO suits the network and disk work done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var clickListener: ((RaltezaNotification) -> Unit)? = null
    private var initialNotification: RaltezaNotification? = null

    @Volatile
    private var inited = false

    @JvmStatic
    fun init(context: Context, config: RaltezaConfig) {
        // The application context is kept because the background work can outlive the caller's
        // Activity.
        val app = context.applicationContext
        Storage.saveConfig(app, config)
        inited = true
        // Register the device as soon as init runs; if the FCM token can't be fetched,
        // the device is registered without a push token.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { registerDevice(app, it) }
            .addOnFailureListener { registerDevice(app, null) }

        // Feature flags / server-driven config: load the last known set from the device instantly,
        // then refresh it from the server in the background.
        Storage.loadFlags(app)?.let { runCatching { flags = JSONObject(it) } }
        // Cached flags are loaded synchronously first. If the order were reversed, a fast server
        // response could be overwritten by the stale cache.
        syncConfig(app)
    }

    // === In-app messages ===

    /**
     * Fetches eligible in-app messages for the current device. The callback runs on this
     * SDK's background scope, with an empty array if nothing could be fetched.
     */
    @JvmStatic
    fun inAppMessages(context: Context, callback: (JSONArray) -> Unit) {
        val app = context.applicationContext
        scope.launch { callback(ApiClient(app)?.fetchInApp() ?: JSONArray()) }
    }

    /** Marks an in-app message as seen. */
    @JvmStatic
    fun markInAppSeen(context: Context, messageId: String) {
        val app = context.applicationContext
        scope.launch { ApiClient(app)?.markInAppSeen(messageId) }
    }

    // === Feature flags & remote config ===

    @Volatile private var flags = JSONObject()
    private var flagListener: ((JSONObject) -> Unit)? = null

    /** Boolean feature flag with a fallback when the key is missing. */
    @JvmStatic
    @JvmOverloads
    fun featureFlag(key: String, defaultValue: Boolean = false): Boolean {
        if (!flags.has(key)) return defaultValue
        val v = flags.opt(key)
        return when (v) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v == "true"
            else -> defaultValue
        }
    }

    /** String config value with a fallback when the key is missing or JSON null. */
    @JvmStatic
    @JvmOverloads
    fun remoteConfig(key: String, defaultValue: String = ""): String {
        if (flags.isNull(key)) return defaultValue
        return flags.opt(key)?.toString() ?: defaultValue
    }

    /** Numeric config value with a fallback when the key is missing or non-numeric. */
    @JvmStatic
    @JvmOverloads
    fun remoteConfigNumber(key: String, defaultValue: Double = 0.0): Double {
        if (!flags.has(key)) return defaultValue
        val v = flags.opt(key)
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /** Snapshot of all flags/config for the app as resolved for this device. */
    @JvmStatic
    fun allFlags(): JSONObject = JSONObject(flags.toString())

    /** Called on the background scope whenever fresh values reach the device. */
    @JvmStatic
    fun onConfigChanged(listener: (JSONObject) -> Unit) {
        flagListener = listener
    }

    /** Refreshes the flags from the server. Runs automatically on init; call to force. */
    @JvmStatic
    fun syncConfig(context: Context) {
        val app = context.applicationContext
        scope.launch {
            // If no client or no config is available, the cached flags stay in place and the
            // listener is not called.
            val fresh = ApiClient(app)?.fetchConfig() ?: return@launch
            // Memory is updated before persisting and notifying, so reads made from the listener
            // already see the new values.
            flags = fresh
            Storage.saveFlags(app, fresh.toString())
            // The listener gets a copy, not the live object.
            flagListener?.invoke(allFlags())
        }
    }

    private fun registerDevice(context: Context, token: String?) {
        scope.launch {
            val api = ApiClient(context) ?: return@launch
            val notificationsEnabled =
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            api.register(
                DeviceInfo.collect(context, token, notificationsEnabled)
            )
            // Registration is posted at once; flush then sends what the queues hold.
            api.flush()
        }
    }

    /**
     * Asks for notification permission (Android 13+). Call e.g. on onResume of the
     * main activity. On older versions it is a no-op.
     */
    @JvmStatic
    fun requestPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result arrives in the Activity's onRequestPermissionsResult with this request
            // code.
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                9481
            )
        }
    }

    // === Segmentation & events ===

    /** Associates the device with your system's user ID (login). */
    @JvmStatic
    fun login(context: Context, externalUserId: String) {
        scope.launch { ApiClient(context)?.setExternalUserId(externalUserId) }
    }

    /** Removes the device's user association (logout). */
    @JvmStatic
    fun logout(context: Context) {
        scope.launch { ApiClient(context)?.setExternalUserId(null) }
    }

    /** Sets/overwrites a single segmentation tag. */
    @JvmStatic
    fun setTag(context: Context, key: String, value: String) {
        scope.launch { ApiClient(context)?.setTags(mapOf(key to value)) }
    }

    /** Removes a tag. */
    @JvmStatic
    fun removeTag(context: Context, key: String) {
        scope.launch { ApiClient(context)?.setTags(remove = listOf(key)) }
    }

    /** Records a custom event (e.g. "purchased") with optional params. */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(context: Context, name: String, params: Map<String, Any?>? = null) {
        scope.launch {
            ApiClient(context)?.let {
                it.enqueueEvent(name, params)
                it.flush()
            }
        }
    }

    /** Subscription status of the device: `false` = opt-out. */
    @JvmStatic
    fun setSubscribed(context: Context, subscribed: Boolean) {
        scope.launch { ApiClient(context)?.setSubscribed(subscribed) }
    }

    /**
     * Registers the callback for when the user taps a push notification. A tap that
     * happened before any listener was set is delivered here as soon as you call onClick.
     */
    @JvmStatic
    fun onClick(listener: (RaltezaNotification) -> Unit) {
        clickListener = listener
        // The pending tap is cleared before the listener runs, so it is delivered at most once.
        initialNotification?.let {
            initialNotification = null
            listener(it)
        }
    }

    /** Notification tapped before a click listener was set, if any. Single shot. */
    @JvmStatic
    fun getInitialNotification(): RaltezaNotification? {
        return initialNotification.also { initialNotification = null }
    }

    /** Callable from onNewToken of your FirebaseMessagingService if you manage FCM yourself. */
    @JvmStatic
    fun onNewToken(context: Context, token: String) {
        scope.launch {
            ApiClient(context)?.register(
                mapOf(
                    "device_uid" to Storage.deviceUid(context),
                    "platform" to "android",
                    "push_token" to token,
                    "sdk_version" to SDK_VERSION
                )
            )
        }
    }

    internal fun handleClick(context: Context, n: RaltezaNotification) {
        // Record the click (open) and flush it.
        scope.launch {
            // The receipt is sent in the background, so navigation below does not wait for the
            // network.
            ApiClient(context)?.let {
                it.enqueueReceipt(n.campaignId, "clicked", n.actionId)
                it.flush()
            }
        }
        val listener = clickListener
        // Only one pending tap is kept, and a later tap replaces an earlier one.
        if (listener != null) listener(n) else initialNotification = n

        val link = n.effectiveDeepLink
        val intent = if (link != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                // Restricting the link to this app's package keeps other apps from handling the
                // deep link.
                setPackage(context.packageName)
                // NEW_TASK is required because the context here may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            // The launch intent can be null, and then no activity is started.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // startActivity throws when nothing in the app resolves the link, which leads to the
        // fallback below.
        try {
            intent?.let { context.startActivity(it) }
        } catch (e: Exception) {
            // If the deep link doesn't resolve, fall back to opening the app.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
        }
    }

    internal fun reportDelivered(context: Context, campaignId: String) {
        scope.launch {
            ApiClient(context)?.let {
                it.enqueueReceipt(campaignId, "delivered")
                it.flush()
            }
        }
    }
}
