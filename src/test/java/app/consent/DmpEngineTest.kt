package app.consent

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import app.config.ConfigParser
import app.privacy.ConsentData
import app.privacy.ConsentRequestType
import com.tornerix.androidsdk.aggregator.KruxConsentCallback
import com.tornerix.androidsdk.aggregator.KruxEventAggregator
import com.tornerix.androidsdk.aggregator.KruxSegments
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The DMP engine against an in-memory answer per path (no sockets): the routes the stand-in server serves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DmpEngineTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val sent = CopyOnWriteArrayList<HttpUrl>()
    private val consentByDevice = ConcurrentHashMap<String, String>()
    private val segments = LinkedBlockingQueue<String>()
    private val callbacks = LinkedBlockingQueue<String>()

    private fun answer(url: HttpUrl): String = when (url.encodedPath()) {
        "/controltag/config/abcd1234" -> CONFIG
        "/userdata/v1/segments" -> """{"body":{"segments":["s1","${url.queryParameter("_kuid")}"]}}"""
        "/optout" -> """{"body":{"status":{"${url.queryParameter("users")}":"OPTED_IN"}}}"""
        "/consent/set" -> {
            consentByDevice[url.queryParameter("idv")!!] = url.queryParameter("dc")!!
            """{"body":{"dc":${url.queryParameter("dc")},"source":"api"}}"""
        }
        "/consent/get" -> """{"body":{"dc":${consentByDevice[url.queryParameter("idv")]},"source":"api"}}"""
        else -> ""
    }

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
        SdkManager.self = null
        RequestQueue.instance = null
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        HttpExecutor.getInstance().httpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            sent.add(request.url())
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, answer(request.url()))).build()
        }.build()
        setNetwork(true)
    }

    @After
    fun tearDown() {
        if (SdkManager.self?.executor != null) KruxEventAggregator.close()
    }

    private fun setNetwork(connected: Boolean) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; sent: $sent" }
            Thread.sleep(20)
        }
    }

    /** As KruxVideoAnalytics starts it; returns once the first config run is over. */
    private fun start(): SdkManager {
        KruxEventAggregator.initialize(app, "abcd1234", KruxSegments { segments.add(it) }, false, consentCallback)
        val manager = SdkManager.getInstance()
        waitFor { manager.lastUpdateTime.get() != 0L }
        return manager
    }

    /** Runs the services SdkManager started, as Android would. */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
    }

    private fun pixels() = sent.filter { it.encodedPath() == "/pixel.gif" }

    private fun pageView() {
        val page = Bundle().apply { putString("app_mx_cn_s", "home"); putString("app_mx_mb_n", "android") }
        KruxEventAggregator.trackPageView("Home", page, Bundle().apply { putString("user_gender", "b") })
    }

    @Test
    fun initialiseFetchesConfigThenTheUsersSegmentsAndOptOut() {
        val manager = start()
        assertEquals("s1,device-1", segments.poll(10, TimeUnit.SECONDS))
        assertEquals("https://cdn.krxd.net/controltag/config/abcd1234?mobile=1", sent[0].toString())
        val segmentsUrl = sent.first { it.encodedPath() == "/userdata/v1/segments" }
        assertEquals("pub-uuid", segmentsUrl.queryParameter("_kpid"))
        assertEquals("device-1", sent.first { it.encodedPath() == "/optout" }.queryParameter("users"))
        assertEquals("device-1", manager.config.dataUrl)
        assertEquals("https://beacon.krxd.net/pixel.gif", RequestUrlBuilder.params.pixel)

        KruxEventAggregator.close()
        SdkManager.self = null
        KruxEventAggregator.initialize(app, "bad id", KruxSegments { }, false)
        assertNull(SdkManager.getInstance().configUrl)
    }

    @Test
    fun configParsingFillsTheConfigAndTheQueueCap() {
        RequestQueue.getInstance().initialize(1024, false)
        val config = ConfigParser.parseConfig(JSONObject(CONFIG))!!
        assertEquals(512 * 1024, RequestQueue.getInstance().maxBytes.get())
        assertFalse(config.enablePolling)
        assertTrue(config.consentActive)
        assertEquals("pub-uuid", config.publisherUuid)
        assertEquals("RMC Radio", config.site)
        assertEquals("https://beacon.krxd.net/pixel.gif", config.pixel)
        assertEquals("http://api.tracking.example/consent/set", config.consentSet)
        assertNull(ConfigParser.parseConfig(JSONObject("""{"services":"none"}""")))
    }

    @Test
    fun consentSetReachesTheServerThenAPageViewGoesOutAsAPixel() {
        start()
        pageView()
        assertEquals(1, RequestQueue.getInstance().requests.size) // consent not known yet

        KruxEventAggregator.consentSetRequest(Bundle().apply {
            putString("idt", "device"); putString("dt", "aaid"); putString("idv", "device-1"); putInt("dc", 1)
        })
        runStartedServices()
        assertEquals("set {\"body\":{\"dc\":1,\"source\":\"api\"}}", callbacks.poll(10, TimeUnit.SECONDS))
        waitFor { pixels().size == 1 } // the queued one

        pageView()
        runStartedServices()
        waitFor { pixels().size == 2 }
        val pixel = pixels()[1]
        assertEquals("Home", pixel.queryParameter("page_url"))
        assertEquals("RMC Radio", pixel.queryParameter("site"))
        assertEquals("home", pixel.queryParameter("_kpa_app_mx_cn_s"))
        assertEquals("android", pixel.queryParameter("_kpa_app_mx_mb_n"))
        assertEquals("b", pixel.queryParameter("_kua_user_gender"))
        assertEquals("device-1", pixel.queryParameter("_kuid"))
        assertEquals("pub-uuid", pixel.queryParameter("_kpid"))
    }

    @Test
    fun withNoNetworkThePageViewQueuesAndGoesOutWhenTheNetworkReturns() {
        val manager = start()
        manager.updateConsent(ConsentData().apply { state = 1 }, ConsentRequestType.CONSENT_SET)
        setNetwork(false)
        pageView()
        runStartedServices()
        assertEquals(1, RequestQueue.getInstance().requests.size)
        assertTrue(pixels().isEmpty())

        setNetwork(true)
        waitFor { pixels().size == 1 }
        assertEquals("Home", pixels()[0].queryParameter("page_url"))
        assertTrue(RequestQueue.getInstance().requests.isEmpty())
    }

    @Test
    fun queueDropsTheOldestRequestsPastItsByteCap() {
        val queue = RequestQueue.getInstance().apply { initialize(1, false) } // 1024 bytes
        repeat(3) { queue.enqueue("$it".repeat(200)) } // 436 bytes each
        assertEquals(listOf("1".repeat(200), "2".repeat(200)), queue.requests.toList())
        assertEquals(872, queue.queuedBytes.get())
    }

    @Test
    fun consentAnswersGateCollection() {
        val manager = start()
        // The consent fetcher asks the config's consent_get for this device.
        consentByDevice["device-1"] = "0"
        manager.bypassController.run()
        val get = sent.first { it.encodedPath() == "/consent/get" }
        assertEquals("device-1", get.queryParameter("idv"))
        assertEquals("aaid", get.queryParameter("dt"))
        assertEquals(0, manager.consentState.state)

        // State 0 drops page views; an unknown state queues them; state 1 sends the queue.
        pageView()
        assertTrue(RequestQueue.getInstance().requests.isEmpty())
        manager.consentState = null
        pageView()
        assertEquals(1, RequestQueue.getInstance().requests.size)
        manager.updateConsent(ConsentData().apply { state = 0 }, ConsentRequestType.CONSENT_SET)
        assertTrue(RequestQueue.getInstance().requests.isEmpty())

        // With consent inactive in the config, any answer allows collection.
        manager.config.consentActive = false
        manager.updateConsent(ConsentData().apply { state = 0 }, ConsentRequestType.CONSENT_GET)
        assertEquals(1, manager.consentState.state)

        // A request the engine can't build reports to its own type's error callback.
        manager.config = null
        KruxEventAggregator.consentGetRequest(Bundle())
        assertEquals("get error", callbacks.poll())
    }

    companion object {
        const val CONFIG = """{"params":{"android_request_queue_size_kb":512,"enable_config_polling":false,
            "consent_active":true},"publisher":{"uuid":"pub-uuid"},"site":{"name":"RMC Radio"},
            "services":{"pixel":"//beacon.krxd.net/pixel.gif","event":"//beacon.krxd.net/event.gif",
            "transaction":"//beacon.krxd.net/transaction.gif",
            "userdata":"//cdn.krxd.net/userdata/v1/segments","optout":"//cdn.krxd.net/optout",
            "consent_get":"http://api.tracking.example/consent/get","consent_set":"http://api.tracking.example/consent/set"}}"""
    }
}
