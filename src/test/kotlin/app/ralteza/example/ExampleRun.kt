package app.ralteza.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import app.ralteza.sdk.Ralteza
import app.ralteza.sdk.RaltezaClickActivity
import app.ralteza.sdk.RaltezaConfig
import app.ralteza.sdk.RaltezaMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: an app that uses the SDK. Robolectric plays Android; this file plays the app
 * (its Application.onCreate), Google Play services and FCM (the Firebase set-up, a new token,
 * one push) and the user (a tap on a button). Run it while the API stand-in runs (README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        startFirebase(app)

        // The app's part: what its Application.onCreate does.
        Ralteza.onClick { println("Click listener got: $it\n  effectiveDeepLink: ${it.effectiveDeepLink}") }
        Ralteza.init(app, RaltezaConfig(System.getProperty("ralteza.appId", "demo"),
            System.getProperty("ralteza.apiUrl", "http://127.0.0.1:8765")))
        pump(2000)
        println("Flags: ${Ralteza.allFlags()}")

        // FCM's part: a new token, then one Ralteza push.
        val service = Robolectric.setupService(RaltezaMessagingService::class.java)
        service.onNewToken("example-fcm-token")
        service.onMessageReceived(RemoteMessage.Builder("example@fcm.googleapis.com").setData(mapOf(
            "ph" to "1",
            "ph_campaign_id" to "spring-sale",
            "ph_title" to "Spring sale",
            "ph_body" to "Everything is 20% off today.",
            "ph_deep_link" to "demo://home",
            "ph_buttons" to """[{"id":"shop","label":"Shop now","deep_link":"demo://shop"},
                {"id":"later","label":"Later","deep_link":"demo://later"}]""",
        )).build())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        println("Posted: ${posted.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
            "${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}; buttons: ${posted.actions.map { it.title }}")

        // The user's part: a tap on "Shop now". Android starts the activity that its intent names.
        posted.actions[0].actionIntent.send()
        Robolectric.buildActivity(RaltezaClickActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        println("Opened: ${shadowOf(app).nextStartedActivity}")
        pump(2000)
    }
}

/** What the merged manifest and google-services give an app: Firebase's components and options. */
fun startFirebase(app: Application) {
    if (FirebaseApp.getApps(app).isNotEmpty()) return
    shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
        packageName = app.packageName
        name = "com.google.firebase.components.ComponentDiscoveryService"
        metaData = Bundle().apply {
            for (registrar in listOf("messaging.FirebaseMessagingRegistrar", "installations.FirebaseInstallationsRegistrar")) {
                putString("com.google.firebase.components:com.google.firebase.$registrar",
                    "com.google.firebase.components.ComponentRegistrar")
            }
        }
    })
    FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
        .setApplicationId("1:1234567890:android:0123456789abcdef")
        .setProjectId("ralteza-example")
        .setApiKey("AIzaExampleKeyExampleKeyExampleKey00000")
        .setGcmSenderId("1234567890")
        .build())
}

/** Lets Android's main thread run for [ms], while the SDK's background work goes on. */
fun pump(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
