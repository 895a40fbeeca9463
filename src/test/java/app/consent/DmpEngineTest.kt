/*
 * Robolectric tests that drive the engine through KruxEventAggregator and check what the server
 * started by StubServer recorded. They cover config and segments at start, config parsing, consent
 * set and get, page views held until consent and network allow them, and the queue's byte cap.
 * setUp clears the SdkManager and RequestQueue singletons and gives each test a new device id, so
 * tests share no engine state or server records. Asynchronous results are awaited with waitFor or
 * with a queue poll that has a timeout.
 */
package app.consent

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import app.config.ConfigParser
import app.privacy.ConsentData
import app.privacy.ConsentRequestType
import com.tornerix.androidsdk.aggregator.KruxConsentCallback
import com.tornerix.androidsdk.aggregator.KruxEventAggregator
import com.tornerix.androidsdk.aggregator.KruxSegments
import it.obvara.android.rmc.host.ServiceHost
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The DMP engine against the stand-in server (stubs/data/dmp.json): config, segments, opt-out, consent, pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DmpEngineTest {
    companion object {
        /**
         * Runs once, before any test in the class.
         */
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()

        /**
         * The queue size is given in kilobytes: configParsingFillsTheConfigAndTheQueueCap expects
         * 512 to become 512 * 1024 bytes. The service URLs begin with "//", and the parsed pixel
         * URL comes back with https in front.
         */
        const val CONFIG = """{"params":{"android_request_queue_size_kb":512,"enable_config_polling":false,
            "consent_active":true},"publisher":{"uuid":"pub-uuid"},"site":{"name":"RMC Radio"},
            "services":{"pixel":"//beacon.krxd.net/pixel.gif","userdata":"//cdn.krxd.net/userdata/v1/segments",
            "consent_set":"http://api.tracking.example/consent/set"}}"""
        /**
         * The publisher uuid the server's config returns; tests expect it in the config and as
         * each pixel's _kpid.
         */
        const val PUBLISHER = "0c4b7e2a-5d1f-4a8e-9b63-stazione0001"
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /** A device the server has not seen yet. */
    private val device = java.lang.Long.toHexString(System.nanoTime())
    /**
     * Filled by the segments callback; tests poll it with a timeout because it is delivered
     * asynchronously.
     */
    private val segments = LinkedBlockingQueue<String>()
    /**
     * Each consent callback adds a short tag, "get" or "set" followed by the result or "error", so
     * assertions compare plain strings. The remove and portability callbacks record nothing.
     */
    private val callbacks = LinkedBlockingQueue<String>()

    private val consentCallback = object : KruxConsentCallback {
        override fun handleConsentGetResponse(result: String) { callbacks.add("get $result") }
        override fun handleConsentGetError(error: String) { callbacks.add("get error") }
        override fun handleConsentSetResponse(result: String) { callbacks.add("set $result") }
        override fun handleConsentSetError(error: String) { callbacks.add("set error") }
        override fun handleConsumerRemoveResponse(result: String) {}
        override fun handleConsumerRemoveError(error: String) {}
        override fun handleConsumerPortabilityResponse(result: String) {}
        override fun handleConsumerPortabilityError(error: String) {}
    }

    @Before
    fun setUp() {
        // Clearing both singletons makes each test build a new manager and a new queue.
        SdkManager.self = null
        RequestQueue.instance = null
        // Gives the engine this test's own device id, so records the server kept from other tests
        // don't mix in.
        ServiceHost.giveDeviceId(app, device)
        setNetwork(true)
    }

    @After
    fun tearDown() {
        // Closes only when a manager with an executor exists; tests that never started the engine
        // skip it.
        if (SdkManager.self?.executor != null) KruxEventAggregator.close()
    }

    private fun setNetwork(connected: Boolean) {
        // Connected sets an active Wi-Fi network in CONNECTED state; disconnected sets no active
        // network at all.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        // Broadcasts the change so receivers can react. Idling the main looper delivers it before
        // setNetwork returns.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: () -> Boolean) {
        // Checks every 20 ms for up to 10 seconds, then fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * A blocking GET on a new client; body()!! expects every response to have a body.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()

    /** The pixels the server recorded for this device, as their query parameters. */
    private fun pixels() = JSONArray(get("https://beacon.krxd.net/recorded?_kuid=$device")).let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.filter { it["path"] == "/pixel.gif" }.map { it.getJSONObject("query") }
    }

    /** As KruxVideoAnalytics starts it (the config id of stubs/data/remote_config.json); returns once the first config run is over. */
    private fun start(): SdkManager {
        // Segments arrive through the callback into segments, and consent answers go to
        // consentCallback.
        KruxEventAggregator.initialize(app, "StnCfg0001", KruxSegments { segments.add(it) }, false, consentCallback)
        val manager = SdkManager.getInstance()
        // lastUpdateTime turns nonzero when the first config run ends, so start returns with the
        // config loaded.
        waitFor { manager.lastUpdateTime.get() != 0L }
        return manager
    }

    private fun pageView() {
        // The page attributes come back in the pixel with a _kpa_ prefix and the user attributes
        // with _kua_.
        val page = Bundle().apply { putString("app_mx_cn_s", "home"); putString("app_mx_mb_n", "android") }
        KruxEventAggregator.trackPageView("Home", page, Bundle().apply { putString("user_gender", "b") })
    }

    /**
     * dc is the consent state sent for this device: the tests use 1 to allow collection and 0 to
     * refuse it. Running the started services sends the request now.
     */
    private fun consentSet(dc: Int) {
        KruxEventAggregator.consentSetRequest(Bundle().apply {
            putString("idt", "device"); putString("dt", "aaid"); putString("idv", device); putInt("dc", dc); putInt("al", 0)
        })
        ServiceHost.runStartedServices(app)
    }

    @Test
    fun initialiseFetchesConfigThenTheUsersSegmentsAndOptOut() {
        // With no id given, ServiceHost.DEVICE_ID is used, which the server treats as opted in
        // with three segments.
        ServiceHost.giveDeviceId(app)
        var manager = start()
        // All segments arrive as one comma-separated string.
        assertEquals("stn_rock,stn_mattino,stn_milano", segments.poll(10, TimeUnit.SECONDS))
        assertEquals(PUBLISHER, manager.config.publisherUuid)
        assertEquals(ServiceHost.DEVICE_ID, manager.config.dataUrl) // opted in: pixels carry the device
        assertEquals("https://beacon.krxd.net/pixel.gif", RequestUrlBuilder.params.pixel)

        // An opted-out user's pixels carry "optout" instead of the device id.
        KruxEventAggregator.close()
        SdkManager.self = null
        // A device the server lists as opted out, with a single segment.
        ServiceHost.giveDeviceId(app, "9a0e3d7c1b2f4e65")
        manager = start()
        assertEquals("stn_pop", segments.poll(10, TimeUnit.SECONDS))
        assertEquals("optout", manager.config.dataUrl)

        KruxEventAggregator.close()
        SdkManager.self = null
        // With this config id, initialisation leaves configUrl null. This call passes no consent
        // callback.
        KruxEventAggregator.initialize(app, "bad id", KruxSegments { }, false)
        assertNull(SdkManager.getInstance().configUrl)
    }

    @Test
    fun configParsingFillsTheConfigAndTheQueueCap() {
        // Sets a 1024 KB cap first, so the next assertion shows that parseConfig replaced it: 512
        // KB is 524288 bytes.
        RequestQueue.getInstance().initialize(1024, false)
        val config = ConfigParser.parseConfig(JSONObject(CONFIG))!!
        assertEquals(512 * 1024, RequestQueue.getInstance().maxBytes.get())
        assertFalse(config.enablePolling)
        assertTrue(config.consentActive)
        assertEquals("pub-uuid", config.publisherUuid)
        assertEquals("RMC Radio", config.site)
        assertEquals("https://beacon.krxd.net/pixel.gif", config.pixel)
        assertEquals("http://api.tracking.example/consent/set", config.consentSet)
        // services must be an object; a string there makes parseConfig return null.
        assertNull(ConfigParser.parseConfig(JSONObject("""{"services":"none"}""")))
    }

    @Test
    fun consentSetReachesTheServerThenAPageViewGoesOutAsAPixel() {
        start()
        pageView()
        // With no consent answer yet, the page view waits in the queue instead of being sent.
        assertEquals(1, RequestQueue.getInstance().requests.size) // consent not known yet

        consentSet(1)
        // The set callback receives the server's JSON answer.
        assertEquals("set {\"body\":{\"dc\":1,\"al\":0,\"source\":\"api\"}}", callbacks.poll(10, TimeUnit.SECONDS))
        // The server has stored the consent: a get for this device now returns dc 1.
        assertEquals(1, JSONObject(get("https://api.tracking.example/consent/get?idv=$device")).getJSONObject("body").getInt("dc"))
        // Consent 1 releases the page view queued earlier.
        waitFor { pixels().size == 1 } // the queued one

        pageView()
        // A second page view is sent once the started services run.
        ServiceHost.runStartedServices(app)
        waitFor { pixels().size == 2 }
        val pixel = pixels()[1]
        assertEquals("Home", pixel["page_url"])
        // site comes from the server's config, not from pageView.
        assertEquals("Stazione App Android", pixel["site"])
        assertEquals("home", pixel["_kpa_app_mx_cn_s"])
        assertEquals("android", pixel["_kpa_app_mx_mb_n"])
        assertEquals("b", pixel["_kua_user_gender"])
        assertEquals(PUBLISHER, pixel["_kpid"])
    }

    @Test
    fun withNoNetworkThePageViewQueuesAndGoesOutWhenTheNetworkReturns() {
        val manager = start()
        // Consent is granted directly, so only the missing network holds the page view back.
        manager.updateConsent(ConsentData().apply { state = 1 }, ConsentRequestType.CONSENT_SET)
        setNetwork(false)
        pageView()
        // Offline, no service runs (count 0) and the page view stays queued.
        assertEquals(0, ServiceHost.runStartedServices(app))
        assertEquals(1, RequestQueue.getInstance().requests.size)

        // Reconnecting alone sends it; no services are run by hand here.
        setNetwork(true)
        waitFor { pixels().size == 1 }
        assertEquals("Home", pixels()[0]["page_url"])
        assertTrue(RequestQueue.getInstance().requests.isEmpty())
    }

    @Test
    fun queueDropsTheOldestRequestsPastItsByteCap() {
        // initialize takes kilobytes, so 1 means a 1024-byte cap.
        val queue = RequestQueue.getInstance().apply { initialize(1, false) } // 1024 bytes
        // Each 200-character request counts as 436 bytes. Two fit in 1024 bytes (872); a third
        // would make 1308, so the oldest, made of "0", is dropped.
        repeat(3) { queue.enqueue("$it".repeat(200)) } // 436 bytes each
        assertEquals(listOf("1".repeat(200), "2".repeat(200)), queue.requests.toList())
        assertEquals(872, queue.queuedBytes.get())
    }

    @Test
    fun consentAnswersGateCollection() {
        val manager = start()
        // The consent fetcher asks the config's consent_get for this device: unknown to the server, consent stays unknown.
        manager.consentFetcher.run()
        // The new device is unknown to the server, so the consent state stays null.
        assertNull(manager.consentState)
        consentSet(0)
        assertEquals("set {\"body\":{\"dc\":0,\"al\":0,\"source\":\"api\"}}", callbacks.poll(10, TimeUnit.SECONDS))
        // With local state cleared and forceUpdate set, run fetches again, and the server now
        // answers 0.
        manager.consentState = null
        manager.consentFetcher.forceUpdate.set(true)
        manager.consentFetcher.run()
        assertEquals(0, manager.consentState.state)
        // A run that fails (a consent URL that is no URL) leaves the next one free to fetch.
        val consentGet = manager.config.consentGet
        // A relative URL cannot be requested, so this forced run fails; the forced run after it,
        // with the real URL, still succeeds.
        manager.config.consentGet = "consent/get"
        manager.consentFetcher.forceUpdate.set(true)
        manager.consentFetcher.run()
        manager.config.consentGet = consentGet
        manager.consentState = null
        manager.consentFetcher.forceUpdate.set(true)
        manager.consentFetcher.run()
        assertEquals(0, manager.consentState.state)

        // State 0 drops page views; an unknown state queues them; a state other than 1 clears the queue.
        pageView()
        // With state 0, the page view is dropped, not queued.
        assertTrue(RequestQueue.getInstance().requests.isEmpty())
        manager.consentState = null
        pageView()
        assertEquals(1, RequestQueue.getInstance().requests.size)
        // Setting 0 also clears the page view that was queued while consent was unknown.
        manager.updateConsent(ConsentData().apply { state = 0 }, ConsentRequestType.CONSENT_SET)
        assertTrue(RequestQueue.getInstance().requests.isEmpty())

        // With consent inactive in the config, any answer allows collection.
        manager.config.consentActive = false
        manager.updateConsent(ConsentData().apply { state = 0 }, ConsentRequestType.CONSENT_GET)
        // With consent inactive in the config, a 0 answer is stored as 1.
        assertEquals(1, manager.consentState.state)

        // A request the engine can't build reports to its own type's error callback.
        manager.config = null
        // With no config the get request cannot be built. poll without a timeout expects the error
        // to be reported before this call returns.
        KruxEventAggregator.consentGetRequest(Bundle())
        assertEquals("get error", callbacks.poll())
    }
}
