/*
 * Robolectric tests of banners and the first interstitial, run through MainActivity against the
 * stub server. start() launches the app with app.showFirstInterstitial set from its argument and
 * accepts the consent prompt. The banner test then opens the web radio list and a schedule detail
 * and reads each PublisherAdView's request. The interstitial tests check that autoplay waits for
 * it to close or, with it turned off in remote config, starts at once. setUp nulls the SdkManager
 * and RequestQueue singletons and tearDown clears overrides, releases playback and closes the
 * aggregator, so no test inherits another's state.
 */
package it.obvara.android.rmc.util

import android.content.ContextWrapper
import android.content.DialogInterface
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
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
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.activity.MainHost
import it.obvara.android.rmc.activity.MainHost.runUntil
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

/** Banners and the start interstitial as the app runs them: remote config "adv" on, the DMP's segments as targeting. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class AdsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = MainHost.app
    private lateinit var main: MainActivity
    /**
     * The targeting each banner request must carry: ksg is the three segments, comma-joined, that
     * the stub data holds for ServiceHost.DEVICE_ID, and kuid is that id.
     */
    private val segments = mapOf("ksg" to "stn_rock,stn_mattino,stn_milano", "kuid" to ServiceHost.DEVICE_ID)

    @Before
    fun setUp() {
        SdkManager.self = null
        RequestQueue.instance = null
    }

    @After
    fun tearDown() {
        Firebase.remoteConfig.overrides.clear()
        PlaybackHost.release()
        // Because setUp nulled SdkManager.self, this looks only at the instance built in this test
        // and closes the aggregator only when it got an executor.
        if (SdkManager.self?.executor != null) KruxEventAggregator.close()
    }

    /** Starts the app and accepts the consent prompt (the DMP then has this device's segments). */
    private fun start(laterStart: Boolean) {
        main = MainHost.start { app.showFirstInterstitial.set(laterStart) }
        MainHost.consentPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun playing() = app.mediaSessionConnection.playbackState.value?.state == STATE_PLAYING

    /** The interstitial this start shows (an earlier test's activity may still answer a consent). */
    private fun interstitial() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && generateSequence(it.context) { (it as? ContextWrapper)?.baseContext }.any { it === main } && it.window!!.decorView.has("Chiudi") }

    /**
     * findViewsWithText matches text containing the string, ignoring case, so "Pubblicità" also
     * finds a "Pubblicità 300x250" label.
     */
    private fun View.has(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    @Test @Config(qualifiers = "h2000dp") // the whole list in sight
    fun aListAndADetailShowTheirBannersTargetedWithTheDmpSegments() {
        start(laterStart = false)
        // six web radios: banners after the first one and after each three more
        val list = MainHost.open(main, R.id.sectionWebradio)!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        // Adapter positions of laid-out rows showing a banner; the expected [1, 5] means radios at
        // 0, 2–4 and 6–7, with banners between them.
        val banners = { (0 until list.childCount).map { list.getChildAt(it) }.filter { it.has("Pubblicità 300x250") }.map { list.getChildAdapterPosition(it) } }
        PlaybackHost.runUntil({ banners() == listOf(1, 5) }, null, 20_000)
        // Checked again after the wait so that a mismatch is reported with the positions found.
        assertEquals(listOf(1, 5), banners())
        val banner = list.getChildAt(1).findViewById<ViewGroup>(R.id.bannerContainer).getChildAt(0) as PublisherAdView
        // The segments must be the whole custom targeting, with no other keys.
        assertEquals(segments, banner.request!!.customTargeting)
        assertEquals("https://www.station.example/webradio", banner.request!!.contentUrl)
        // a loaded banner bound to a holder that showed none shows its ad there too
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(1))
        list.adapter!!.bindViewHolder(holder, 1)
        runUntil { holder.itemView.has("Pubblicità 300x250") }

        val container = MainHost.open(main, R.id.sectionPalinsestoDettaglio, "mattina")!!.requireView().findViewById<ViewGroup>(R.id.bannerAdViewContainer)
        runUntil { container.has("Pubblicità 300x250") }
        assertEquals(segments, (container.getChildAt(0) as PublisherAdView).request!!.customTargeting)
    }

    @Test
    fun onALaterStartTheInterstitialShowsAndClosingItStartsAutoplay() {
        start(laterStart = true)
        runUntil { interstitial() != null }
        val interstitial = interstitial()!!.window!!.decorView
        assertTrue(interstitial.has("Pubblicità"))
        // Nothing plays while the interstitial is showing.
        assertFalse(playing())

        // Clicks the first view whose text contains "Chiudi".
        ArrayList<View>().also { interstitial.findViewsWithText(it, "Chiudi", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        runUntil { playing() }
    }

    @Test
    fun withInterstitialsOffAutoplayStartsAtOnce() {
        val entries = JsonParser().parse(File("stubs/data/remote_config.json").readText()).asJsonObject["entries"].asJsonObject
        // Only interstitialEnable changes; the rest of the "adv" object comes from the stub remote
        // config file, and tearDown clears the override.
        Firebase.remoteConfig.overrides["adv"] = entries["adv"].asJsonObject.apply { addProperty("interstitialEnable", false) }.toString()
        start(laterStart = true)
        runUntil { playing() }
        // Checked once playback runs: by then no dialog of this start is showing.
        assertNull(interstitial())
    }
}
