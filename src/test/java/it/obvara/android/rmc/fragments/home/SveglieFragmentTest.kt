/*
 * Checks the alarm (sveglie) screens of MainActivity under Robolectric against the stub server.
 * The first test adds an alarm for tomorrow from the add/edit screen and checks that it is
 * scheduled to repeat daily. Firing it on a day it does not cover leaves the current stream on
 * air. Once today is ticked, the switched-off alarm does nothing either, and the switched-on one
 * plays its station and keeps its id. The second test recreates the activity while the time picker
 * is open and expects the edit screen back. The helpers find the top fragment by its back-stack
 * tag, wait on MainHost.runUntil and click real views.
 */
package it.obvara.android.rmc.fragments.home

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.CheckBox
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import it.mediaset.radiomodule.api.dayOfWeekFromMonday
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.activity.MainHost
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack

import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class SveglieFragmentTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = MainHost.app

    @After
    fun release() = PlaybackHost.release()

    /**
     * Fragments are looked up by a tag equal to their back-stack index, so the last entry is the
     * screen on top; this is null when nothing matches.
     */
    private fun top(main: MainActivity) = main.supportFragmentManager.run { findFragmentByTag((backStackEntryCount - 1).toString()) }

    /** Opens the add/edit screen with the click given, ticks the day and saves. */
    private fun saveFromEditScreen(main: MainActivity, open: () -> Unit, day: Int) {
        // The click that opens the screen is passed in, so the same helper serves both adding and
        // editing.
        open()
        MainHost.runUntil { top(main) is AddEditSvegliaFragment }
        val edit = top(main)!!.requireView()
        val radios = edit.findViewById<RecyclerView>(R.id.recyclerRadio)
        // At least two rows must be laid out, since the second one is the radio chosen.
        MainHost.runUntil { radios.childCount > 1 }
        radios.getChildAt(1).findViewById<View>(R.id.buttonSelectRadio).performClick()
        // Days count from Monday as 0. Clicking toggles the box, so on an alarm that already has
        // tomorrow ticked, a click on today's box leaves both days set.
        edit.findViewById<CheckBox>(listOf(R.id.checkboxDay0, R.id.checkboxDay1, R.id.checkboxDay2, R.id.checkboxDay3,
                R.id.checkboxDay4, R.id.checkboxDay5, R.id.checkboxDay6)[day]).performClick()
        edit.findViewById<View>(R.id.buttonSave).performClick()
        // Saving returns to the list, which is on top again when this holds.
        MainHost.runUntil { top(main) is SveglieFragment }
    }

    @Test
    fun anAlarmSavedFromItsScreenIsScheduledAndPlaysItsStationOnItsDays() {
        val main = MainHost.start()
        MainHost.consentPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // a stream waits for the answer
        // The stream that plays before any alarm fires is what the later assertions use to tell an
        // ignored alarm from one that played.
        MainHost.runUntil { app.currentMusicId?.isOnAir == true }   // autoplay
        val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // For example, on a Sunday today is 6, and (6 + 1) % 7 = 0 picks Monday as "tomorrow".
        val today = DateTime.now().dayOfWeekFromMonday()
        fun fire() {
            // Broadcasts the saved intent of the next scheduled PendingIntent directly instead of
            // advancing the clock, then idles the main looper so the receiver runs.
            app.sendBroadcast(shadowOf(alarmManager.peekNextScheduledAlarm()!!.operation).savedIntent)
            PlaybackHost.idleMain()
        }

        val list = MainHost.open(main, R.id.sectionSveglie)!!.requireView()
        saveFromEditScreen(main, { list.findViewById<View>(R.id.buttonAggiungiSveglia).performClick() }, (today + 1) % 7)
        // single() also asserts that exactly one alarm was saved.
        val alarm = app.alarms.get().single()
        // A daily repeat means the alarm goes off on days it does not cover, so the day check has
        // to happen when it fires; the next two lines test that.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmManager.peekNextScheduledAlarm()!!.interval)
        fire()      // not one of its days
        assertTrue(app.currentMusicId!!.isOnAir)

        // The row is looked up again on each call, since the list view on top can be a new one
        // after each navigation.
        val row = { top(main)!!.requireView().findViewById<RecyclerView>(R.id.recyclerSveglie).getChildAt(0) }
        saveFromEditScreen(main, { row().findViewById<View>(R.id.buttonEditSveglia).performClick() }, today)
        row().findViewById<View>(R.id.switchSvegliaEnable).performClick()
        assertFalse(app.alarms.get().single().isEnabled)
        fire()      // switched off
        assertTrue(app.currentMusicId!!.isOnAir)

        row().findViewById<View>(R.id.switchSvegliaEnable).performClick()
        fire()
        // currentMusicId changes at once; the wait below then needs the media session to report
        // the same id and a playing state.
        assertEquals(alarm.radio!!.musicId, app.currentMusicId)
        MainHost.runUntil { app.mediaSessionConnection.nowPlaying.value!!.description.mediaId == alarm.radio!!.musicId.toString() &&
                app.mediaSessionConnection.playbackState.value!!.state == PlaybackStateCompat.STATE_PLAYING }
        // The id is unchanged after the edit and the two toggles, so an edit updates the alarm
        // rather than adding a new one.
        assertEquals(alarm.aid, app.alarms.get().single().aid)
    }

    @Test
    fun theScreenComesBackAfterARotationWithTheTimePickerOpen() {
        // The service is bound before the activity is set up, so the app's browser connects when
        // the main looper first idles.
        PlaybackHost.bind(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        MainHost.open(controller.get(), R.id.sectionAddEditSveglia)!!.requireView().findViewById<View>(R.id.buttonEditTime).performClick()
        PlaybackHost.idleMain()
        // Recreating the activity with the picker dialog showing is how the rotation is simulated.
        controller.recreate()
        PlaybackHost.idleMain()
        assertTrue(top(controller.get()) is AddEditSvegliaFragment)
    }
}
