/*
 * Sends device state, tags, user id, subscription changes and queued items as JSON POSTs to the
 * configured API URL, and fetches flags and in-app messages back. The write calls go through post,
 * which adds app_id and reduces every outcome to a yes/no on a 2xx status. fetchConfig and
 * fetchInApp open their own connections because they read the response body. Events and receipts
 * are not sent right away: they are appended to Storage queues and leave only when flush posts
 * their batch successfully. A client exists only once Storage has a config, so callers must handle
 * a null from invoke.
 */
package app.ralteza.sdk.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class ApiClient private constructor(
  private val context: Context,
  private val appId: String,
  private val apiUrl: String,
) {
  companion object {
    /**
     * Keeps the application context rather than whatever context was passed in, and returns null
     * whenever Storage.loadConfig yields null.
     */
    operator fun invoke(context: Context): ApiClient? {
      val app = context.applicationContext
      val config = Storage.loadConfig(app) ?: return null
      return ApiClient(app, config.appId, config.apiUrl)
    }

    private fun isoNow(): String {
      // A fresh formatter is built on each call because SimpleDateFormat is not thread-safe; the
      // literal 'Z' is only correct because the next line forces UTC.
      val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
      f.timeZone = TimeZone.getTimeZone("UTC")
      return f.format(Date())
    }
  }

  private fun post(action: String, body: JSONObject): Boolean {
    return try {
      // This changes the caller's body object in place, and replaces any app_id key it already
      // had.
      body.put("app_id", appId)
      val url = URL("$apiUrl/$action")
      val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
      conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      // Reading responseCode sends the request; any status outside 200..299, such as a 304 or 404,
      // counts as failure, as does any exception caught below.
      val ok = conn.responseCode in 200..299
      conn.disconnect()
      ok
    } catch (_: Exception) {
      false
    }
  }

  fun register(device: Map<String, Any?>): Boolean {
    val d = JSONObject()
    // Null values are dropped rather than sent as JSON null, so a device map with push_token =
    // null posts no push_token key at all.
    device.forEach { (k, v) -> if (v != null) d.put(k, v) }
    return post("register", JSONObject().put("device", d))
  }

  fun setTags(set: Map<String, String> = emptyMap(), remove: List<String> = emptyList()): Boolean {
    val body = JSONObject().put("device_uid", Storage.deviceUid(context))
    // Empty inputs are left out, so setTags() with both defaults posts only device_uid and app_id.
    if (set.isNotEmpty()) body.put("set", JSONObject(set))
    if (remove.isNotEmpty()) body.put("remove", JSONArray(remove))
    return post("tags", body)
  }

  /**
   * A null id is sent as an explicit JSON null, because JSONObject.put with a plain null removes
   * the key instead.
   */
  fun setExternalUserId(externalUserId: String?): Boolean =
    post("user", JSONObject().put("device_uid", Storage.deviceUid(context)).put("external_user_id", externalUserId ?: JSONObject.NULL))

  fun setSubscribed(subscribed: Boolean): Boolean =
    post("subscription", JSONObject().put("device_uid", Storage.deviceUid(context)).put("subscribed", subscribed))

  // Fetch the remote flags for this device. Returns null on any failure.
  fun fetchConfig(): JSONObject? {
    return try {
      val url = URL("$apiUrl/config")
      val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
      val payload = JSONObject().put("app_id", appId).put("device_uid", Storage.deviceUid(context))
      conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
      // A 2xx response with no flags object yields an empty object, so null means a non-2xx status
      // or a failed or unparseable request.
      val result = if (conn.responseCode in 200..299) {
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        JSONObject(body).optJSONObject("flags") ?: JSONObject()
      } else null
      conn.disconnect()
      result
    } catch (_: Exception) { null }
  }

  // In-app layer: fetch messages for this device, mark them seen.
  fun fetchInApp(): JSONArray {
    return try {
      val url = URL("$apiUrl/inapp")
      val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
      val payload = JSONObject().put("app_id", appId).put("device_uid", Storage.deviceUid(context))
      conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
      val result = if (conn.responseCode in 200..299) {
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Unlike fetchConfig, every failure here becomes an empty array, so callers cannot tell an
        // error apart from having no messages.
        JSONObject(body).optJSONArray("messages") ?: JSONArray()
      } else JSONArray()
      conn.disconnect()
      result
    } catch (_: Exception) { JSONArray() }
  }

  fun markInAppSeen(messageId: String): Boolean =
    post("inapp_seen", JSONObject().put("device_uid", Storage.deviceUid(context)).put("message_id", messageId))

  fun enqueueEvent(name: String, params: Map<String, Any?>?) {
    // The timestamp is taken when the item is queued, so a later flush still reports when the
    // event happened.
    val item = JSONObject().put("name", name).put("at", isoNow())
    if (params != null) {
      val o = JSONObject()
      // Null parameter values are kept as JSON null here, unlike register, which drops them.
      params.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
      item.put("params", o)
    }
    Storage.push(context, Storage.K_EVENTS, item.toString())
  }

  // Queue a campaign receipt for the next flush.
  fun enqueueReceipt(campaignId: String, kind: String, actionId: String? = null) {
    val item = JSONObject().put("campaign_id", campaignId).put("kind", kind).put("at", isoNow())
    if (actionId != null) item.put("action_id", actionId)
    Storage.push(context, Storage.K_RECEIPTS, item.toString())
  }

  // Drain both queues. Each queue keeps its items until its own batch is
  // posted successfully; a failed batch is retried by a later flush.
  fun flush() {
    // Receipts are flushed before events, and a failed receipts post does not stop the events post
    // from being tried.
    flushQueue(Storage.K_RECEIPTS, "receipts", "receipts")
    flushQueue(Storage.K_EVENTS, "events", "events")
  }

  // Peek → POST → drop-on-success.
  private fun flushQueue(key: String, action: String, bodyKey: String) {
    // The same batch list is handed back to dropBatch after the post, so only what was peeked here
    // is dropped.
    val batch = Storage.peekBatch(context, key)
    if (batch.isEmpty()) return
    val payload = JSONArray()
    for (line in batch) {
      // Unparseable lines are skipped; they leave the queue with their batch.
      runCatching { payload.put(JSONObject(line)) }
    }
    if (payload.length() == 0) {
      Storage.dropBatch(context, key, batch) // nothing parseable: clear so it can't wedge the queue
      return
    }
    val ok = post(action, JSONObject().put("device_uid", Storage.deviceUid(context)).put(bodyKey, payload))
    // On failure the batch stays queued. The drop includes skipped unparseable lines.
    if (ok) Storage.dropBatch(context, key, batch)
  }
}
