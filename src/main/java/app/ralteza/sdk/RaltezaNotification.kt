package app.ralteza.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * A notification parsed from a Ralteza FCM **data** payload (`ph=1`, `ph_campaign_id`, etc.).
 * All values arrive as flat strings except the JSON-encoded `ph_data` / `ph_buttons`, decoded here.
 */
public data class RaltezaNotification(
    val campaignId: String,
    val title: String?,
    val body: String?,
    val imageUrl: String?,
    val deepLink: String?,
    val collapseKey: String?,
    /** Extra key/value pairs decoded from `ph_data`. */
    val data: Map<String, String>,
    val buttons: List<RaltezaButton>,
    /** A button id when this notification was rebuilt from a tapped action, else null. */
    val actionId: String? = null,
) {
    /** The deep link to open: the tapped button's, else the notification default. */
    val effectiveDeepLink: String?
        get() = buttons.firstOrNull { it.id == actionId }?.deepLink ?: deepLink

    public companion object {
        /**
         * Parses a Ralteza data payload, or returns null when [data] is not a Ralteza notification
         * (the `ph` marker and a campaign id are required).
         */
        public fun fromData(data: Map<String, String>, actionId: String? = null): RaltezaNotification? {
            // The marker must equal "1" exactly; a missing or other value rejects the payload.
            if (data["ph"] != "1") return null
            // A missing campaign id rejects; an empty one is accepted.
            val campaignId = data["ph_campaign_id"] ?: return null

            val extras = mutableMapOf<String, String>()
            // Malformed ph_data is swallowed: keys copied before the failure stay, the rest are
            // lost.
            data["ph_data"]?.let { raw ->
                runCatching {
                    val json = JSONObject(raw)
                    // Values are stringified: nested objects become JSON text, the number 3
                    // becomes "3".
                    for (key in json.keys()) extras[key] = json.get(key).toString()
                }
            }

            val buttons = mutableListOf<RaltezaButton>()
            // Parsing stops at a bad element: a non-object at index 2 keeps buttons 0 and 1.
            data["ph_buttons"]?.let { raw ->
                runCatching {
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // A missing id falls back to position, e.g. "btn1"; an empty deep_link
                        // becomes null.
                        buttons.add(
                            RaltezaButton(
                                id = obj.optString("id", "btn$i"),
                                label = obj.optString("label", ""),
                                deepLink = obj.optString("deep_link").ifEmpty { null },
                            )
                        )
                    }
                }
            }

            return RaltezaNotification(
                campaignId = campaignId,
                title = data["ph_title"],
                body = data["ph_body"],
                imageUrl = data["ph_image"],
                deepLink = data["ph_deep_link"],
                collapseKey = data["ph_collapse"],
                data = extras,
                buttons = buttons,
                actionId = actionId,
            )
        }
    }
}
