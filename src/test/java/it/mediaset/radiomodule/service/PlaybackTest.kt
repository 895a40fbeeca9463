/*
 * Drives playback end to end through the app's media session connection and MediaPlaybackService
 * on Robolectric, with StubServer answering the API and stream requests. Each test binds the
 * service, waits for the consent kit to start and refuses its prompt. It then plays the live
 * stream, a replica or a web radio and watches the playback state, the now-playing metadata,
 * notifications and reported events. Waits run through PlaybackHost.runUntil, and tearDown
 * releases the host so the next test binds afresh.
 */
package it.mediaset.radiomodule.service

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Context
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.obleno.sdk.OblenoSDK
import it.mediaset.lab.consent.kit.RTILabConsentKit
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.application.MusicId
import it.mediaset.radiomodule.application.MusicType
import it.obvara.android.rmc.BuildConfig
import it.obvara.android.rmc.application.RMCRadioApplication
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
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
import stubserver.StubServer
import java.time.Duration

/** Playback through the app's MediaSessionConnection and MediaPlaybackService, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class PlaybackTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = RuntimeEnvironment.getApplication() as RMCRadioApplication
    private lateinit var service: MediaPlaybackService
    /**
     * A getter, so each use reads the notification manager's current shadow; size counts the
     * notifications posted.
     */
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        service = PlaybackHost.bind(app)
        PlaybackHost.idleMain()
        // a stream URL waits for the answer to the consent prompt (RadioApplication.obleNoDecorateUrl)
        until { app.rtiSDKInitialized.value == true }
        // askConsent must complete before the dialog exists; the negative button then refuses, and
        // a refusal is still an answer.
        RTILabConsentKit.getInstance().askConsent(Robolectric.buildActivity(Activity::class.java).setup().get()).test().assertComplete()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    }

    @After
    fun tearDown() = PlaybackHost.release()

    /**
     * Also hands PlaybackHost.runUntil the player's playback looper and waits at most 10 s; a
     * timeout fails the assertion.
     */
    private fun until(cond: () -> Boolean) = assertTrue(PlaybackHost.runUntil(cond, service.player.playbackLooper, 10_000))
    /**
     * Both readers assume the connection has already published a value; before that, the !!
     * throws.
     */
    private fun state() = app.mediaSessionConnection.playbackState.value!!.state
    private val now get() = app.mediaSessionConnection.nowPlaying.value!!.description

    private fun playOnAir() {
        // Hands the init response to the app as at startup, which sets the current programme the
        // on-air title comes from.
        app.manageResponse(app.apiController.init().blockingFirst())
        until { app.observableCurrentProgramma.value != null }
        app.playOnAir()
        until { state() == STATE_PLAYING }
    }

    @Test
    fun playOnAirPlaysTheLiveStreamWithTheProgrammeAndTheSong() {
        val songs = ArrayList<String>()
        // Collects the title of each ICY entry in each metadata change; entries of other kinds, or
        // ICY entries without a title, add nothing.
        app.observableMetadataChanged.subscribe { m -> (0 until m.length()).mapNotNull { (m[it] as? IcyInfo)?.title }.let(songs::addAll) }
        playOnAir()
        until { songs.isNotEmpty() }
        assertEquals(MusicId(MusicType.ONAIR).toString(), now.mediaId)
        assertEquals(app.observableCurrentProgramma.value!!.nome_programma, now.title)
        // The subtitle follows the latest stream title received.
        assertEquals(songs.last(), now.subtitle)
    }

    @Test
    fun pauseStopsARadio() {
        playOnAir()
        app.pause()
        // Pausing a radio ends in STATE_STOPPED rather than STATE_PAUSED, and no notification is
        // left.
        until { state() == STATE_STOPPED }
        assertEquals(0, nm.size())
    }

    @Test
    fun aReplicaPlaysSeeksAndPauses() {
        // The first replica programme of "buongiorno"; the test plays its second broadcast.
        val programma = app.apiController.replicheAudioList("buongiorno").blockingFirst().replica!![0]
        app.manageReplica(programma)
        app.play(programma.trasmissioni!![1])
        until { state() == STATE_PLAYING }
        assertEquals(programma.titolo, now.title)
        assertEquals(programma.trasmissioni!![1].giorno, now.subtitle)
        app.seekTo(40_000)
        // The wait needs both the position and STATE_PLAYING, since the player may pass through
        // other states after a seek.
        until { service.player.currentPosition >= 40_000 && state() == STATE_PLAYING }
        app.pause()
        until { state() == STATE_PAUSED }
        // The paused state keeps the position the seek reached.
        assertTrue(app.mediaSessionConnection.playbackState.value!!.position >= 40_000)
    }

    @Test
    fun theNotificationShowsWhilePlaying() {
        app.play(Radio(slug = "lounge"))
        until { state() == STATE_PLAYING }
        val n = shadowOf(service).lastForegroundNotification
        // The foreground notification is titled with the web radio's name and opens the main
        // activity.
        assertEquals("Lounge", shadowOf(n).contentTitle)
        assertEquals(app.pendingIntentForMainActivity(app), n.contentIntent)
        assertEquals(1, nm.size())
        app.stop()
        until { state() == STATE_STOPPED }
        assertEquals(0, nm.size())
    }

    @Test
    fun theSleepTimeStopsPlayback() {
        playOnAir()
        // The sleep time is in minutes; idleFor advances the main looper's clock, so 4 of the 5
        // minutes pass with playback still on.
        app.sleepTime.set(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        assertEquals(STATE_PLAYING, state())
        // The fifth minute fires the timer and stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(STATE_STOPPED, state())
    }

    @Test
    fun playStopAndStreamTitlesAreReportedWithTheDecoratedUrl() {
        OblenoSDK.events.clear()
        playOnAir()
        // Waits for a stream-title report, so the stop below comes after at least one.
        until { OblenoSDK.events.any { it.startsWith("metadata") } }
        app.stop()
        until { state() == STATE_STOPPED }
        // The URI the player was given, as decorated.
        val url = service.player.currentMediaItem!!.localConfiguration!!.uri
        // Without its query the URL is the plain live stream; the marker and the consent parameter
        // come from decoration.
        assertEquals("${BuildConfig.API_ENDPOINT}/audio/diretta.wav", url.buildUpon().clearQuery().build().toString())
        assertTrue(url.getQueryParameter(OblenoSDK.MARKER)!!.isNotEmpty())
        assertTrue(url.getQueryParameter("aw_0_req.userConsentV2")!!.isNotEmpty())
        // The play event carries the full decorated URL, and stop is the last event reported.
        assertEquals("play $url", OblenoSDK.events.first { it.startsWith("play") })
        assertTrue(OblenoSDK.events.first { it.startsWith("metadata") }.startsWith("metadata [MetadataItem(key=title, value="))
        assertEquals("stop", OblenoSDK.events.last())
    }
}
