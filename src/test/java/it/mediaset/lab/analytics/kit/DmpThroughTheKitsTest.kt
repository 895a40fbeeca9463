/*
 * Drives the analytics and consent kits end to end on Robolectric against the stub server. The SDK
 * is built from the kit entries of the remote config JSON on disk, and consent is granted by
 * clicking the dialog's positive button. The test then polls three server endpoints for the
 * results. ServiceHost's device id ties the steps together, because the segments, the consent
 * record and the recorded pixels are all looked up by it. runUntil advances the main looper and
 * runs started services between polls, because that is where the engine's work is driven in the
 * test.
 */
package it.mediaset.lab.analytics.kit

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import app.consent.RequestQueue
import app.consent.SdkManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tornerix.androidsdk.aggregator.KruxEventAggregator
import io.reactivex.Single
import it.mediaset.lab.consent.kit.RTILabConsentKit
import it.mediaset.lab.sdk.RTILabKitBuilder
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.radiomodule.api.AnalyticsContext
import it.mediaset.radiomodule.firebase.AnalyticsKitConfig
import it.mediaset.radiomodule.firebase.ConsentKitConfig
import it.mediaset.radiomodule.utils.AnalyticsHelper
import it.obvara.android.rmc.host.ServiceHost
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration

/** Consent given through the consent kit starts the DMP engine against the stand-in server, as the app runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DmpThroughTheKitsTest {
    /**
     * Starts the stub server once for the class, before any test makes a request.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // close is called only when SdkManager holds an executor, so a test that never got the
        // engine running does not call it.
        if (SdkManager.self?.executor != null) KruxEventAggregator.close()
    }

    /**
     * Blocking GET through a fresh OkHttpClient that returns the body as text; the non-null
     * assertion throws if a response has no body.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()

    /** Runs the host: the main looper's clock keeps pace with real time, started services run. */
    private fun runUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            // Fails with "timed out" once 15 seconds of wall clock pass without the condition
            // holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Advancing the looper by the same 20 ms as the sleep keeps main-thread work in step
            // with real time, so delays the engine posts actually fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            ServiceHost.runStartedServices(app)
        }
    }

    @Test
    fun afterConsentTheDmpHasTheUsersSegmentsKeepsTheConsentAndReceivesPageViews() {
        // Both singletons are cleared so the engine starts afresh here rather than reusing one
        // left by an earlier test in the same JVM.
        SdkManager.self = null
        RequestQueue.instance = null
        // The device id is fixed before the SDK starts, so the kuid and every server lookup below
        // use ServiceHost.DEVICE_ID.
        ServiceHost.giveDeviceId(app)
        get("https://api.tracking.example/consumer/remove?idv=${ServiceHost.DEVICE_ID}") // what an earlier run stored
        // Each kit's config is parsed from its entry under "entries" into the matching config
        // class, then wrapped in Single.just so it is available at once.
        val entries = JsonParser().parse(File("stubs/data/remote_config.json").readText()).asJsonObject["entries"].asJsonObject
        RTILabSDK.with(app, true,
            RTILabKitBuilder(RTILabAnalyticsKit::class.java,
                Single.just(Gson().fromJson(entries["rtiLabAnalyticsKit"], AnalyticsKitConfig::class.java).getKitConfig())),
            RTILabKitBuilder(RTILabConsentKit::class.java,
                Single.just(Gson().fromJson(entries["rtiLabConsentKit"], ConsentKitConfig::class.java).getKitConfig())))
        // askConsent must complete before the dialog can be looked up; the positive click is the
        // consent that starts the engine.
        RTILabConsentKit.getInstance().askConsent(Robolectric.buildActivity(Activity::class.java).setup().get()).test().assertComplete()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The engine fetched its config and this user's segments; the SDK's context carries them with the user id.
        val krux = RTILabSDK.getRTILabContext().kruxInfo().test()
        // The TestObserver keeps every emitted value; values without segments may come first, so
        // the test waits for one with segments and then reads the last.
        runUntil { krux.values().any { it.segments().isNotEmpty() } }
        assertEquals(listOf("stn_rock", "stn_mattino", "stn_milano"), krux.values().last().segments())
        assertEquals(ServiceHost.DEVICE_ID, krux.values().last().kuid())

        // The consent reached the server, which keeps it for this device.
        val consentUrl = "https://api.tracking.example/consent/get?idv=${ServiceHost.DEVICE_ID}&dt=aaid&idt=device"
        // Polling until the body has a "dc" key waits for the upload; the next assertion then
        // compares the whole stored record as text.
        runUntil { JSONObject(get(consentUrl)).getJSONObject("body").has("dc") }
        assertEquals("""{"dc":1,"al":1,"cd":1,"tg":1,"sh":1,"re":1,"source":"api"}""", JSONObject(get(consentUrl)).getString("body"))

        // A screen's page view arrives as a pixel with the page's attributes.
        val page = AnalyticsContext("dettaglio", "Diretta", "radio", "onair", null, "p-${System.nanoTime()}", "https://www.station.example/radio", "pagina")
        AnalyticsHelper.shared.trackView(page)
        // Attribute keys embed the package name; for example, content_id is sent as "_kpa_", the
        // package name and "_mx_cn_" followed by content_id.
        val key = "_kpa_${app.packageName}_mx_cn_"
        // The recorded pixels are filtered by kuid and by this page's content id attribute.
        val recorded = "https://beacon.krxd.net/recorded?_kuid=${ServiceHost.DEVICE_ID}&${key}content_id=${page.contentId}"
        runUntil { JSONArray(get(recorded)).length() > 0 }
        val pixel = JSONArray(get(recorded)).getJSONObject(0)
        assertEquals("/pixel.gif", pixel["path"])
        val query = pixel.getJSONObject("query")
        // page_url is expected to carry the page's second constructor argument, "Diretta", not the
        // URL given later.
        assertEquals("Diretta", query["page_url"])
        assertEquals("radio", query["${key}s"])
        assertEquals("onair", query["${key}ss"])
        assertEquals("pagina", query["${key}content_type"])
        // Neither "stazione" nor the site name is among the page's arguments.
        assertEquals("stazione", query["_kpa_${app.packageName}_mx_mb_publisher"])
        assertEquals("Stazione App Android", query["site"])
    }
}
