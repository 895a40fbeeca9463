/*
 * Exercises programme and song alerts through RMCRadioApplication with a bound playback service.
 * Before each test the SDK must be initialised and the consent prompt answered, because stream
 * URLs wait for that answer. The programme test sends the alarm receiver's broadcast and counts
 * notifications titled with the programme on air. The song test registers a notification token and
 * polls the server's preference list until it reflects each change.
 */
package it.mediaset.radiomodule.alarms

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

import it.mediaset.lab.consent.kit.RTILabConsentKit
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.api.currentProgram
import it.obvara.android.rmc.application.RMCRadioApplication
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * Programme alerts and song alerts, through the app, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class AlertsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    /**
     * The shadows below let tests inspect the alarms scheduled and the notifications posted.
     */
    private val app = RuntimeEnvironment.getApplication() as RMCRadioApplication
    private val service = PlaybackHost.bind(app)
    private val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun start() {
        PlaybackHost.idleMain()
        // a stream URL waits for the answer to the consent prompt (RadioApplication.obleNoDecorateUrl)
        until { app.rtiSDKInitialized.value == true }
        // Waiting for rtiSDKInitialized first is needed because the consent kit is not ready until
        // then.
        RTILabConsentKit.getInstance().askConsent(Robolectric.buildActivity(Activity::class.java).setup().get()).test().assertComplete()
        // The prompt is answered in every test's setup, before anything that needs a stream URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    }

    @After
    fun release() = PlaybackHost.release()

    private fun fire(intent: Intent) {
        app.sendBroadcast(intent)
        // The broadcast is delivered on the main looper, so it is idled after each send before any
        // assertion.
        PlaybackHost.idleMain()
    }

    /**
     * Polls cond through PlaybackHost.runUntil on the player's playback looper for up to 10,000
     * ms, and fails the test if it never holds.
     */
    private fun until(cond: () -> Boolean) = assertTrue(PlaybackHost.runUntil({ cond() }, service.player.playbackLooper, 10_000))

    @Test
    fun aProgrammeAlertNotifiesOnceWhenItsProgrammeIsOnAir() {
        // Passing the init response to manageResponse fills cachedPalinsesto, from which the
        // on-air programme is taken.
        app.manageResponse(app.apiController.init().blockingFirst())
        val onAir = app.cachedPalinsesto.get().currentProgram()!!
        val poll = Intent(app, it.obvara.android.rmc.alarms.RMCAlarmTriggerReceiver::class.java)

        // Only notifications titled with the on-air programme's name are counted, so other
        // notifications do not affect the result.
        fun alerts() = notifications.allNotifications.count { shadowOf(it).contentTitle == onAir.nome_programma }
        fire(poll)      // no alert set
        assertEquals(0, alerts())

        app.alertForProgram(null, onAir.id_programma!!, true)
        assertTrue(app.alertForProgram(onAir.id_programma!!))
        // Setting an alert schedules a repeating poll alarm every 30,000 ms.
        assertEquals(30000L, alarmManager.peekNextScheduledAlarm()!!.interval)
        // A different previous programme makes the next poll treat the programme as newly on air.
        app.previousProgramId = "programma-precedente"   // the poll before saw another programme on air
        fire(poll)
        assertEquals(1, alerts())

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // The poll before already saw this programme, so no new notification is expected.
        fire(poll)      // the same programme still on air
        assertEquals(0, alerts())
    }

    @Test
    fun songAlertsReachTheServerForTheStoredToken() {
        val api = app.apiController.api
        // The nanoTime suffixes make the artist and token unique, so server state from earlier
        // runs cannot match.
        val song = Song(brano = "Brano di prova", artista = "Artista ${System.nanoTime()}")
        app.notificationToken.set("token-${System.nanoTime()}")
        app.registerNotificationToken()
        // The test waits for the token to be in sync with the server before setting any song
        // alert.
        until { app.notificationTokenIsSync.get() }

        app.alertForSong(null, song, true)
        assertTrue(app.alertForSong(song))
        // The server lists the song under song.key(); the wait passes only when that key is the
        // token's single preference.
        until { api.notificationPreferencesList(app.notificationToken.get()).blockingFirst().map { it.custom } == listOf(song.key()) }

        app.alertForSong(null, song, false)
        assertFalse(app.alertForSong(song))
        // Switching the alert off must leave the token's preference list empty on the server.
        until { api.notificationPreferencesList(app.notificationToken.get()).blockingFirst().isEmpty() }
    }
}
