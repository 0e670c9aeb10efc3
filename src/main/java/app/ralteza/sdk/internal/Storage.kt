package app.ralteza.sdk.internal

import android.content.Context
import android.content.SharedPreferences
import app.ralteza.sdk.RaltezaConfig
import java.util.UUID
import org.json.JSONArray

/**
 * Tiny persistence layer over SharedPreferences: device uid, the app config,
 * last-fetched flags, and two offline queues (receipts + events),
 * stored as JSON-array strings.
 */
object Storage {

    private const val PREFS = "ralteza_sdk"
    private const val K_UID = "device_uid"
    private const val K_APP_ID = "app_id"
    private const val K_API_URL = "api_url"
    private const val K_FLAGS = "flags"

    const val K_RECEIPTS = "q_receipts"
    const val K_EVENTS = "q_events"

    private const val MAX_QUEUE = 200

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A stable per-install device id, generated once. */
    fun deviceUid(context: Context): String {
        val p = prefs(context)
        // The first stored uid is returned from then on.
        p.getString(K_UID, null)?.let { return it }
        val uid = "and-" + UUID.randomUUID().toString()
        p.edit().putString(K_UID, uid).apply()
        return uid
    }

    fun saveConfig(context: Context, config: RaltezaConfig) {
        // Trailing slashes are stripped so callers can append "/path" without doubling.
        prefs(context).edit()
            .putString(K_APP_ID, config.appId)
            .putString(K_API_URL, config.apiUrl.trimEnd('/'))
            .apply()
    }

    fun loadConfig(context: Context): RaltezaConfig? {
        val p = prefs(context)
        // Config counts only when both fields were saved.
        val appId = p.getString(K_APP_ID, null) ?: return null
        val apiUrl = p.getString(K_API_URL, null) ?: return null
        return RaltezaConfig(appId, apiUrl)
    }

    fun saveFlags(context: Context, json: String) {
        prefs(context).edit().putString(K_FLAGS, json).apply()
    }

    fun loadFlags(context: Context): String? = prefs(context).getString(K_FLAGS, null)

    // ---- generic capped JSON-array queue ----

    @Synchronized
    fun push(context: Context, key: String, itemJson: String) {
        val p = prefs(context)
        // An unparseable stored value is treated as an empty queue and overwritten on this write.
        val arr = runCatching { JSONArray(p.getString(key, "[]")) }.getOrDefault(JSONArray())
        arr.put(itemJson)
        // Cap the queue: drop the oldest entries past MAX_QUEUE.
        val capped = JSONArray()
        // For example, 201 items after put gives start 1, so the oldest is dropped and 200 are
        // kept.
        val start = maxOf(0, arr.length() - MAX_QUEUE)
        for (i in start until arr.length()) capped.put(arr.get(i))
        p.edit().putString(key, capped.toString()).apply()
    }

    /** Returns up to [limit] queued items without removing them. */
    @Synchronized
    fun peekBatch(context: Context, key: String, limit: Int = 100): List<String> {
        val p = prefs(context)
        val arr = runCatching { JSONArray(p.getString(key, "[]")) }.getOrDefault(JSONArray())
        // Items come from the head, oldest first, and nothing is removed; dropBatch must follow a
        // successful send.
        return (0 until minOf(arr.length(), limit)).map { arr.getString(it) }
    }

    @Synchronized
    fun dropBatch(context: Context, key: String, batch: List<String>) {
        val p = prefs(context)
        val arr = runCatching { JSONArray(p.getString(key, "[]")) }.getOrDefault(JSONArray())
        val rest = JSONArray()
        // Removes the peeked batch from the head. A push at the cap during the send trims the
        // batch's first items, so only its items still at the head are removed; items pushed after
        // the peek sit at the tail and survive.
        val head = (0 until minOf(arr.length(), batch.size)).map { arr.getString(it) }
        val trimmed = (0..batch.size).first { head.take(batch.size - it) == batch.drop(it) }
        for (i in batch.size - trimmed until arr.length()) rest.put(arr.get(i))
        p.edit().putString(key, rest.toString()).apply()
    }
}
