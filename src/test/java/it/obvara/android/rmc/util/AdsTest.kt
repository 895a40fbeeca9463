package it.obvara.android.rmc.util

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.consent.RequestQueue
import app.consent.SdkManager
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.JsonParser
import com.tornerix.androidsdk.aggregator.KruxEventAggregator
import it.mediaset.radiomodule.service.MediaPlaybackService
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.activity.SplashActivity
import it.obvara.android.rmc.application.RMCRadioApplication
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ServiceHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration

/** Banners and the start interstitial as the app runs them: remote config "adv" on, the DMP's segments as targeting. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class AdsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = RuntimeEnvironment.getApplication() as RMCRadioApplication
    private lateinit var service: MediaPlaybackService
    private lateinit var main: MainActivity
    private val segments = mapOf("ksg" to "stn_rock,stn_mattino,stn_milano", "kuid" to ServiceHost.DEVICE_ID)

    @Before
    fun setUp() {
        SdkManager.self = null
        RequestQueue.instance = null
        ServiceHost.giveDeviceId(app)
        service = PlaybackHost.bind(app)
    }

    @After
    fun tearDown() {
        Firebase.remoteConfig.overrides.clear()
        if (SdkManager.self?.executor != null) KruxEventAggregator.close()
    }

    private fun runUntil(ms: Long = 15_000, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            ServiceHost.runStartedServices(app)
        }
        return true
    }

    /** Starts the app as Android would (the splash until it finishes, its result back) and accepts the consent prompt. */
    private fun start(laterStart: Boolean) {
        app.showFirstInterstitial.set(laterStart)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val splashIntent = shadowOf(main).nextStartedActivityForResult.intent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        assertTrue(runUntil { splash.isFinishing })
        shadowOf(main).receiveResult(splashIntent, Activity.RESULT_CANCELED, null)
        assertTrue(runUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The interstitial this start shows (an earlier test's activity may still answer a consent). */
    private fun interstitial() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && generateSequence(it.context) { (it as? ContextWrapper)?.baseContext }.any { it === main } && it.window!!.decorView.has("Chiudi") }

    private fun View.has(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun open(section: Int, data: Any?): View {
        main.changeSection(section, data)
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragmentHomeContainer)!!.requireView()
    }

    @Test @Config(qualifiers = "h2000dp") // the whole list in sight
    fun aListAndADetailShowTheirBannersTargetedWithTheDmpSegments() {
        start(laterStart = false)
        // six web radios: banners after the first one and after each three more
        val list = open(R.id.sectionWebradio, null).findViewById<RecyclerView>(R.id.recycler)
        val banners = { (0 until list.childCount).map { list.getChildAt(it) }.filter { it.has("Pubblicità 300x250") }.map { list.getChildAdapterPosition(it) } }
        runUntil { list.adapter?.itemCount == 8 && banners() == listOf(1, 5) }
        assertEquals(listOf(1, 5), banners())
        val banner = list.getChildAt(1).findViewById<ViewGroup>(R.id.bannerContainer).getChildAt(0) as PublisherAdView
        assertEquals(segments, banner.request!!.customTargeting)
        assertEquals("https://www.station.example/webradio", banner.request!!.contentUrl)

        val container = open(R.id.sectionPalinsestoDettaglio, "mattina").findViewById<ViewGroup>(R.id.bannerAdViewContainer)
        assertTrue(runUntil { container.has("Pubblicità 300x250") })
        assertEquals(segments, (container.getChildAt(0) as PublisherAdView).request!!.customTargeting)
    }

    @Test
    fun onALaterStartTheInterstitialShowsAndClosingItStartsAutoplay() {
        start(laterStart = true)
        assertTrue(runUntil { interstitial() != null })
        val interstitial = interstitial()!!.window!!.decorView
        assertTrue(interstitial.has("Pubblicità"))
        assertFalse(service.player.playWhenReady)

        ArrayList<View>().also { interstitial.findViewsWithText(it, "Chiudi", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        assertTrue(PlaybackHost.runUntil({ service.player.isPlaying }, service.player.playbackLooper, 10_000))
    }

    @Test
    fun withInterstitialsOffAutoplayStartsAtOnce() {
        val entries = JsonParser().parse(File("stubs/data/remote_config.json").readText()).asJsonObject["entries"].asJsonObject
        Firebase.remoteConfig.overrides["adv"] = entries["adv"].asJsonObject.apply { addProperty("interstitialEnable", false) }.toString()
        start(laterStart = true)
        assertTrue(PlaybackHost.runUntil({ service.player.isPlaying }, service.player.playbackLooper, 10_000))
        assertNull(interstitial())
    }
}
