/*
 * Builds a flat map that describes the device and app, using null wherever a value is unavailable.
 */
package app.ralteza.sdk.internal

import android.content.Context
import android.os.Build
import app.ralteza.sdk.Ralteza
import java.util.TimeZone

internal object DeviceInfo {
  fun collect(context: Context, pushToken: String?, notificationPermission: Boolean): Map<String, Any?> {
    val pm = context.packageManager
    val pkg = context.packageName
    // A failed package lookup is swallowed, leaving app_version and app_build null instead of
    // throwing.
    val info = runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull()
    // API 28+ reads longVersionCode; older releases fall back to the deprecated int versionCode.
    val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.longVersionCode?.toString() else info?.versionCode?.toString()
    // API 24+ takes the first locale from the configuration's list, while older releases expose
    // only the single deprecated locale.
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0] else context.resources.configuration.locale
    return mapOf(
      "device_uid" to Storage.deviceUid(context),
      "platform" to "android",
      "push_token" to pushToken,
      "model" to Build.MODEL,
      "brand" to Build.BRAND,
      "os_version" to Build.VERSION.RELEASE,
      "app_version" to info?.versionName,
      "app_build" to build,
      "language" to locale.language,
      "country" to locale.country.ifEmpty { null },
      "timezone" to TimeZone.getDefault().id,
      "sdk_version" to Ralteza.SDK_VERSION,
      "notification_permission" to notificationPermission,
    )
  }
}
