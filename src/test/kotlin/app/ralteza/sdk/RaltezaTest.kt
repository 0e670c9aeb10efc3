package app.ralteza.sdk

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.ralteza.example.startFirebase
import app.ralteza.sdk.internal.Storage
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RaltezaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = RecordingServer()
    private val push = mapOf(
        "ph" to "1", "ph_campaign_id" to "c1", "ph_title" to "Sale", "ph_body" to "20% off",
        "ph_collapse" to "sale", "ph_deep_link" to "app://home",
        "ph_buttons" to """[{"id":"b1","label":"Shop","deep_link":"app://shop"},{"id":"b2","label":"Later"}]""",
    )

    @Before
    fun newProcess() {
        startFirebase(app)
        // The Ralteza object outlives a test in this sandbox; an app process starts without these.
        mapOf("clickListener" to null, "initialNotification" to null, "flags" to JSONObject()).forEach { (name, value) ->
            Ralteza::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @After
    fun stopServer() = server.stop()

    /** The app's Application.onCreate, then waits until the device is registered and the flags are in. */
    private fun start(flags: String = """{"ready":true}""") {
        server.answers["/config"] = """{"flags":$flags}"""
        Ralteza.init(app, RaltezaConfig("test", server.url + "/"))
        server.await("/register")
        awaitValue { Ralteza.allFlags().takeIf { it.toString() == JSONObject(flags).toString() } }
        Thread.sleep(100) // lets the registration's flush end before a test queues anything
    }

    private fun receive(data: Map<String, String>) = Robolectric.setupService(RaltezaMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())

    private fun tap(intent: Intent) = Robolectric.buildActivity(RaltezaClickActivity::class.java, intent).setup()

    private fun tap(extras: Map<String, String>) =
        tap(Intent(app, RaltezaClickActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    private fun receipt(kind: String): JSONObject = awaitValue {
        server.requests.filter { it.first == "/receipts" }
            .flatMap { (_, body) -> body.getJSONArray("receipts").let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .firstOrNull { it.getString("kind") == kind }
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    // === One test a job (shared/jobs.md) ===

    @Test
    fun job1_initStoresTheConfigAndRegistersTheDevice() {
        start()
        assertEquals(server.url, Storage.loadConfig(app)!!.apiUrl)
        val body = server.await("/register")
        assertEquals("test", body.getString("app_id"))
        val device = body.getJSONObject("device")
        assertEquals(Storage.deviceUid(app), device.getString("device_uid"))
        assertEquals("android", device.getString("platform"))
        // FCM can give no token here, so the device is registered without one.
        assertFalse(device.has("push_token"))
    }

    @Test
    fun job2_flagsComeTypedFromTheServer() {
        start("""{"on":true,"limit":3,"greeting":"hi"}""")
        assertTrue(Ralteza.featureFlag("on"))
        assertEquals(3.0, Ralteza.remoteConfigNumber("limit"), 0.0)
        assertEquals("hi", Ralteza.remoteConfig("greeting"))
        assertEquals("x", Ralteza.remoteConfig("missing", "x"))
        assertEquals(3, Ralteza.allFlags().getInt("limit"))
    }

    @Test
    fun job3_syncConfigRefreshesTheFlagsAndTellsTheListener() {
        start()
        var heard: JSONObject? = null
        Ralteza.onConfigChanged { if (it.has("v")) heard = it }
        server.answers["/config"] = """{"flags":{"v":2}}"""
        Ralteza.syncConfig(app)
        val copy = awaitValue { heard }
        assertEquals(2, copy.getInt("v"))
        copy.put("v", 9)
        assertEquals(2.0, Ralteza.remoteConfigNumber("v"), 0.0)
        assertEquals("""{"v":2}""", Storage.loadFlags(app))
    }

    @Test
    fun job4_inAppMessagesAndMarkingOneSeen() {
        start()
        server.answers["/inapp"] = """{"messages":[{"id":"m1","title":"Hi"}]}"""
        var got: JSONArray? = null
        Ralteza.inAppMessages(app) { got = it }
        assertEquals("m1", awaitValue { got }.getJSONObject(0).getString("id"))
        Ralteza.markInAppSeen(app, "m1")
        assertEquals("m1", server.await("/inapp_seen").getString("message_id"))
    }

    @Test
    fun job5_loginAndLogout() {
        start()
        Ralteza.login(app, "u1")
        server.await("/user") { it.opt("external_user_id") == "u1" }
        Ralteza.logout(app)
        server.await("/user") { it.has("external_user_id") && it.isNull("external_user_id") }
    }

    @Test
    fun job6_setAndRemoveATag() {
        start()
        Ralteza.setTag(app, "plan", "gold")
        assertEquals("gold", server.await("/tags") { it.has("set") }.getJSONObject("set").getString("plan"))
        Ralteza.removeTag(app, "plan")
        assertEquals("plan", server.await("/tags") { it.has("remove") }.getJSONArray("remove").getString(0))
    }

    @Test
    fun job7_eventsAreKeptUntilTheServerTakesThem() {
        start()
        server.failing = true
        Ralteza.trackEvent(app, "opened")
        server.await("/events")
        server.failing = false
        Ralteza.trackEvent(app, "bought", mapOf("sku" to "a1", "coupon" to null))
        val batch = server.await("/events") { it.getJSONArray("events").length() == 2 }.getJSONArray("events")
        assertEquals("opened", batch.getJSONObject(0).getString("name"))
        val params = batch.getJSONObject(1).getJSONObject("params")
        assertEquals("a1", params.getString("sku"))
        assertTrue(params.has("coupon") && params.isNull("coupon"))
        // What the server took is gone from the queue.
        Ralteza.trackEvent(app, "closed")
        server.await("/events") { it.getJSONArray("events").let { e -> e.length() == 1 && e.getJSONObject(0).getString("name") == "closed" } }
    }

    @Test
    fun job8_optOut() {
        start()
        Ralteza.setSubscribed(app, false)
        assertFalse(server.await("/subscription").getBoolean("subscribed"))
    }

    @Test
    fun job9_permissionIsAskedOnAndroid13AndUpOnly() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Ralteza.requestPermission(activity)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val older = Robolectric.buildActivity(Activity::class.java).setup().get()
            Ralteza.requestPermission(older)
            assertNull(shadowOf(older).lastRequestedPermission)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun job10_aNewTokenRegistersTheDevice() {
        start()
        Robolectric.setupService(RaltezaMessagingService::class.java).onNewToken("tok-1")
        val device = server.await("/register") { it.getJSONObject("device").has("push_token") }.getJSONObject("device")
        assertEquals("tok-1", device.getString("push_token"))
        assertEquals(Storage.deviceUid(app), device.getString("device_uid"))
    }

    @Test
    fun job11_aPushIsShownAndReportedDelivered() {
        start()
        val other = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("other" to "1")).build()
        assertFalse(RaltezaMessagingService.handleRemoteMessage(app, other))
        receive(push + ("ph_image" to "${server.url}/picture.png"))
        assertEquals(1, notifications.allNotifications.size)
        val shown = notifications.getNotification("sale".hashCode())
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("20% off", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("android.app.Notification\$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("Shop", "Later"), shown.actions.map { it.title.toString() })
        assertEquals("c1", receipt("delivered").getString("campaign_id"))
    }

    @Test
    fun job12_tappingAButtonReportsItAndOpensItsLink() {
        start()
        var tapped: RaltezaNotification? = null
        Ralteza.onClick { tapped = it }
        receive(push)
        notifications.allNotifications.single().actions[0].actionIntent.send()
        tap(shadowOf(app).nextStartedActivity)
        assertEquals("b1", tapped!!.actionId)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("app://shop", opened.dataString)
        assertEquals(app.packageName, opened.`package`)
        assertEquals("b1", receipt("clicked").getString("action_id"))
    }

    // === The rules those jobs rest on ===

    @Test
    fun fromDataTakesOnlyRaltezaPayloadsAndReadsTheirParts() {
        assertNull(RaltezaNotification.fromData(mapOf("ph" to "true", "ph_campaign_id" to "c1")))
        assertNull(RaltezaNotification.fromData(mapOf("ph" to "1")))
        val n = RaltezaNotification.fromData(mapOf(
            "ph" to "1", "ph_campaign_id" to "", "ph_deep_link" to "app://home",
            "ph_data" to """{"n":3,"o":{"a":1}}""",
            "ph_buttons" to """[{"label":"A","deep_link":""},{"id":"b","label":"B","deep_link":"app://b"}]""",
        ))!!
        assertEquals("", n.campaignId)
        assertEquals(mapOf("n" to "3", "o" to """{"a":1}"""), n.data)
        assertEquals(RaltezaButton("btn0", "A", null), n.buttons[0])
        assertEquals("app://home", n.effectiveDeepLink)
        assertEquals("app://b", n.copy(actionId = "b").effectiveDeepLink)
        assertEquals("app://home", n.copy(actionId = "btn0").effectiveDeepLink)
    }

    @Test
    fun flagGettersConvertTypesAndFallBackToDefaults() {
        start("""{"zero":0,"text":"true","price":"2.5","word":"abc","none":null}""")
        assertFalse(Ralteza.featureFlag("zero", true))
        assertTrue(Ralteza.featureFlag("text"))
        assertEquals(2.5, Ralteza.remoteConfigNumber("price"), 0.0)
        assertEquals(7.0, Ralteza.remoteConfigNumber("word", 7.0), 0.0)
        assertEquals("0", Ralteza.remoteConfig("zero"))
        // A flag that is JSON null counts as missing.
        assertEquals("Hi", Ralteza.remoteConfig("none", "Hi"))
        assertTrue(Ralteza.featureFlag("none", true))
        assertEquals(1.0, Ralteza.remoteConfigNumber("none", 1.0), 0.0)
    }

    @Test
    fun theLastFlagsServeANewInitWhileTheServerIsDown() {
        start("""{"kept":"yes"}""")
        newProcess()
        server.stop()
        Ralteza.init(app, RaltezaConfig("test", server.url))
        assertEquals("yes", Ralteza.remoteConfig("kept"))
        Thread.sleep(300)
        assertEquals("yes", Ralteza.remoteConfig("kept"))
    }

    @Test
    fun queuesKeepTheNewest200AndHandOutBatchesOf100() {
        repeat(205) { Storage.push(app, Storage.K_EVENTS, "$it") }
        val first = Storage.peekBatch(app, Storage.K_EVENTS)
        assertEquals((5 until 105).map { "$it" }, first)
        Storage.dropBatch(app, Storage.K_EVENTS, first)
        assertEquals((105 until 205).map { "$it" }, Storage.peekBatch(app, Storage.K_EVENTS))
    }

    @Test
    fun inAppMessagesAreEmptyWhenTheServerFails() {
        start()
        server.failing = true
        var got: JSONArray? = null
        Ralteza.inAppMessages(app) { got = it }
        assertEquals(0, awaitValue { got }.length())
    }

    @Test
    fun aTapBeforeAnyListenerIsHeldAndDeliveredOnce() {
        tap(mapOf("ph" to "1", "ph_campaign_id" to "c1"))
        assertEquals("c1", Ralteza.getInitialNotification()!!.campaignId)
        assertNull(Ralteza.getInitialNotification())
        tap(mapOf("ph" to "1", "ph_campaign_id" to "c2"))
        val heard = mutableListOf<String>()
        Ralteza.onClick { heard += it.campaignId }
        Ralteza.onClick { heard += it.campaignId }
        assertEquals(listOf("c2"), heard)
    }

    @Test
    fun withoutALinkThatOpensATapOpensTheLaunchActivity() {
        val main = ComponentName(app, "app.example.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        shadowOf(app).checkActivities(true)
        tap(mapOf("ph" to "1", "ph_campaign_id" to "c1"))
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
        tap(mapOf("ph" to "1", "ph_campaign_id" to "c1", "ph_deep_link" to "nowhere://at-all"))
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }
}
