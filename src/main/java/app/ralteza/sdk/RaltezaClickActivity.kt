package app.ralteza.sdk

import android.app.Activity
import android.os.Bundle

/**
 * Trampoline for notification taps. It re-reads the click data from the delivered intent's
 * string extras, hands the rebuilt notification to Ralteza's click handling, then finishes.
 */
public class RaltezaClickActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intentExtras = intent?.extras
        if (intentExtras != null) {
            val data = mutableMapOf<String, String>()
            // Only String extras are copied; other types are dropped, as fromData takes a string
            // map.
            for (key in intentExtras.keySet()) {
                (intentExtras.get(key) as? String)?.let { data[key] = it }
            }
            val actionId = data["ph_action_id"]
            RaltezaNotification.fromData(data, actionId)?.let { Ralteza.handleClick(applicationContext, it) }
        }

        // Finishes on every path, even with no extras or a rejected payload.
        finish()
    }
}
