/*
 * Drives MainActivity under Robolectric against the class's stub server to check the favourites
 * flow from end to end. A programme ticked on the schedule screen raises the menu counter and
 * shows in the Preferiti screen's programmes tab. It is still there after a simulated restart.
 * Along the way the test checks that the schedule's adapter, once its screen is left, gets no
 * change notice when favourites change. It also checks that the listen tab's adapter follows the
 * station that plays. Every step works on the one application object from MainHost.
 */
package it.obvara.android.rmc.fragments.home

import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import it.mediaset.radiomodule.Favourites
import it.mediaset.radiomodule.api.Radio
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.activity.MainActivityTest.Companion.texts
import it.obvara.android.rmc.activity.MainHost
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack
import it.obvara.android.rmc.view.RoundedSelector

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class PreferitiFragmentTest {
    /**
     * The stub server is started once, before any test of the class runs.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = MainHost.app

    /**
     * Ends the service bound last, so its player does not call into the next test.
     */
    @After
    fun release() = PlaybackHost.release()

    @Test
    fun aProgrammeAddedFromTheScheduleShowsInPreferitiAndSurvivesARestart() {
        val main = MainHost.start()
        val schedule = MainHost.open(main, R.id.sectionPalinsesto) as PalinsestoFragment
        // Waits until the schedule has loaded its programmes, so that rows can be laid out.
        MainHost.runUntil { schedule.programmaAdapter?.programmi != null }
        // Waits for a row with a favourite toggle, then takes the first child that has one; rows
        // without the toggle are skipped.
        val row = schedule.requireView().findViewById<RecyclerView>(R.id.recycler).let { list ->
            MainHost.runUntil { list.findViewById<View>(R.id.toggleFavourite) != null }
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(R.id.toggleFavourite) != null }
        }
        val name = row.findViewById<TextView>(R.id.textNomeProgramma).text.toString()
        row.findViewById<CompoundButton>(R.id.toggleFavourite).performClick()
        // The counter reads "1" only if the run starts with no favourites, since one click adds
        // exactly one.
        assertEquals("1", main.findViewById<TextView>(R.id.textMenuFavouriteNum).text)
        // the schedule, once left, redraws no more when the favourites change
        main.onBackPressed()
        PlaybackHost.idleMain()
        // The observer is registered only after the screen was left, so any onChanged from here on
        // is a redraw after leaving; assertFalse below checks that none came.
        var redrawn = false
        schedule.programmaAdapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { redrawn = true }
        })

        // Opens Preferiti on the given activity, selects the programmes tab and waits for the name
        // before reading the texts. Only the recycler's texts are returned, so a match elsewhere
        // on the screen does not count.
        fun programmiInPreferiti(activity: MainActivity = main): List<String> {
            val preferiti = MainHost.open(activity, R.id.sectionPreferiti)!!.requireView()
            (preferiti.findViewById<RoundedSelector>(R.id.selector).adapter as RoundedSelector.RoundedItemsAdapter).selectedItem = PreferitiFragment.pos.PROGRAMMI
            MainHost.runUntil { texts(preferiti).contains(name) }
            return texts(preferiti.findViewById(R.id.recycler))
        }
        assertTrue(programmiInPreferiti().contains(name))

        // a restart: MainActivity.onStop saves them; the new process starts with none until the
        // new MainActivity's onStart loads them
        app.saveFavourites()
        // The empty Favourites keeps the same observableFavourites, so observers see what is
        // loaded next.
        app.favourites = Favourites(app.configSnackbarAlertTextColorRes, app.observableFavourites)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the new activity's onStart to load the one saved favourite.
        MainHost.runUntil { app.favourites.size() == 1 }
        assertTrue(programmiInPreferiti(again).contains(name))
        assertFalse(redrawn)

        // after a switch of tabs, "Ascolta dopo" still follows what plays
        MainHost.consentPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The stream starts only after the consent prompt was answered, here by refusing it.
        MainHost.runUntil { app.currentMusicId?.isOnAir == true }   // autoplay
        val preferiti = MainHost.open(again, R.id.sectionPreferiti)!!.requireView()
        (preferiti.findViewById<RoundedSelector>(R.id.selector).adapter as RoundedSelector.RoundedItemsAdapter).apply {
            // Selecting another tab first and then ASCOLTA makes a real switch of tabs, even if
            // ASCOLTA was already selected.
            selectedItem = PreferitiFragment.pos.LEGGI
            selectedItem = PreferitiFragment.pos.ASCOLTA
        }
        val radio = Radio(slug = "lounge")
        app.play(radio)
        // Passes once the adapter's currentMediaId equals the played radio's musicId as a string.
        MainHost.runUntil { (preferiti.findViewById<RecyclerView>(R.id.recycler).adapter as PreferitiFragment.FavouriteTrasmissioniAdapter).currentMediaId == radio.musicId.toString() }
    }
}
