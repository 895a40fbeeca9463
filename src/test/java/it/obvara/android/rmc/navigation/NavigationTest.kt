/*
 * Robolectric tests that drive a real MainActivity against the stub server, which is started once
 * for the class. Each test begins from MainHost.start and waits until the now-playing widget
 * accepts clicks. It then acts through click() or onBackPressed, and each action is followed by
 * PlaybackHost.idleMain before anything is asserted. The two shadows let the real MediaController
 * reach its session and make audio play at its sample rate in wall-clock time, so the playing()
 * checks wait on actual playback progress.
 */
package it.obvara.android.rmc.navigation

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonParser
import it.mediaset.radiomodule.api.Programma
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.activity.MainHost
import it.obvara.android.rmc.activity.MainHost.runUntil
import it.obvara.android.rmc.activity.VIDEO_URI
import it.obvara.android.rmc.activity.WebviewVideoActivity
import it.obvara.android.rmc.fragments.home.*
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack
import it.obvara.android.rmc.view.NowPlayingWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer
import java.io.File

/** The menu sheet, its entries and Back; the song sheet; live TV; the player bar: through MainActivity as the app starts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class NavigationTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = MainHost.start()
        // Without this wait a test could click or check playback before the home data has loaded;
        // comparing with true keeps the check false until the flag is really set.
        runUntil { activity.findViewById<NowPlayingWidget>(R.id.widgetNowPlaying).enableClicks == true } // loaded
    }

    @After
    fun tearDown() {
        // Runs after every test, passed or failed, so a test that stops midway still leaves
        // playback released for the next one.
        MainHost.consentPrompt()
        PlaybackHost.release()
    }

    /**
     * Every action in these tests is followed by this idle step before any assertion, since
     * fragment transactions and sheet changes started by a click are posted rather than run at
     * once.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        PlaybackHost.idleMain()
    }

    /**
     * Any state other than STATE_HIDDEN counts as open, so a collapsed or still-settling sheet is
     * open here.
     */
    private fun sheetOpen() = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheet)).state != BottomSheetBehavior.STATE_HIDDEN
    /**
     * Finds the top section by a tag equal to its back-stack index: with one entry the tag is "0",
     * with none it is "-1", which gives null unless some fragment carries that tag; it relies on
     * sections being added with that index as tag.
     */
    private fun top(): Fragment? = activity.supportFragmentManager.run { findFragmentByTag((backStackEntryCount - 1).toString()) }
    private val pager get() = activity.findViewById<ViewPager>(R.id.view_pager)
    /**
     * A null playback state, before the session reports one, counts as not playing.
     */
    private fun playing() = MainHost.app.mediaSessionConnection.playbackState.value?.state == STATE_PLAYING

    @Test
    fun menuButtonOpensTheMenuSheet() {
        click(R.id.sectionMenuOpen)
        assertTrue(sheetOpen())
        // isShown holds only if the container and all its ancestors are visible.
        assertTrue(activity.findViewById<View>(R.id.containerMenu).isShown)
    }

    @Test
    fun thePlayerBarAttachedAgainFollowsTheProgrammeOnAir() {
        val widget = activity.findViewById<NowPlayingWidget>(R.id.widgetNowPlaying)
        val parent = widget.parent as ViewGroup
        val index = parent.indexOfChild(widget)
        // Removing the widget and adding it back at the same index detaches and reattaches it in
        // place; a programme published afterwards must still reach it.
        parent.removeView(widget)
        parent.addView(widget, index)
        val next = Programma(nome_programma = "Il prossimo")
        MainHost.app.observableCurrentProgramma.onNext(next)
        // Identity (===) proves the widget holds this very object, published after reattaching,
        // not an equal one.
        runUntil { widget.currentProgramma === next }
    }

    @Test
    fun eachMenuEntryOpensItsSectionAndClosesTheSheet() {
        // Twelve entries, each with the fragment class it must show; each round reopens the sheet,
        // since choosing an entry closes it.
        mapOf(R.id.sectionMenuPalinsesto to PalinsestoFragment::class, R.id.sectionMenuRepliche to ReplicheFragment::class,
            R.id.sectionMenuPodcast to PodcastFragment::class, R.id.sectionMenuPlaylist to PlaylistFragment::class,
            R.id.sectionMenuWebRadio to WebradioFragment::class, R.id.sectionMenuFoto to FotoFragment::class,
            R.id.sectionMenuVideo to VideoFragment::class, R.id.sectionMenuNews to NewsFragment::class,
            R.id.sectionMenuSveglia to SveglieFragment::class, R.id.sectionMenuContatti to ContattiFragment::class,
            R.id.sectionMenuPreferiti to PreferitiFragment::class, R.id.sectionMenuImpostazioni to ImpostazioniFragment::class
        ).forEach { (entry, section) ->
            click(R.id.sectionMenuOpen)
            click(entry)
            // Still one back-stack entry every round: a section chosen from the menu replaces the
            // one shown rather than stacking, so ImpostazioniFragment, the last entry, ends on
            // top.
            assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
            assertEquals(section, top()!!::class)
            assertFalse(sheetOpen())
        }
        // Close only closes; Home clears the sections and shows the home page
        click(R.id.sectionMenuOpen)
        click(R.id.sectionMenuClose)
        assertFalse(sheetOpen())
        assertEquals(ImpostazioniFragment::class, top()!!::class)
        // Moved off page 0 so that Home's return to page 0 is actually seen.
        pager.currentItem = 1
        click(R.id.sectionMenuOpen)
        click(R.id.sectionMenuHome)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(0, pager.currentItem)
        assertFalse(sheetOpen())
    }

    @Test
    fun backClosesTheSheetThenPopsThenReturnsFromNewsToHome() {
        click(R.id.sectionMenuOpen)
        click(R.id.sectionMenuFoto)
        pager.currentItem = 1
        click(R.id.sectionMenuOpen)
        // The first Back only closes the sheet; the Foto section stays on the back stack.
        activity.onBackPressed(); PlaybackHost.idleMain()
        assertFalse(sheetOpen())
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        // The second Back pops the section, and the pager stays on page 1.
        activity.onBackPressed(); PlaybackHost.idleMain()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(1, pager.currentItem)
        // The third Back moves the pager to page 0 instead of leaving the activity.
        activity.onBackPressed(); PlaybackHost.idleMain()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aSongInTheHomeCarouselOpensTheSongSheetAndItsInfoLeadsHome() {
        val home = activity.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        val recycler = home.requireView().findViewById<RecyclerView>(R.id.recycler)
        // Rows are laid out later, so the holder at position 1 is awaited before it is clicked.
        runUntil { recycler.findViewHolderForAdapterPosition(1) != null }
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.buttonSong).performClick()
        PlaybackHost.idleMain()
        assertTrue(sheetOpen())
        assertTrue(activity.findViewById<View>(R.id.containerSongDetail).isShown)
        assertFalse(activity.findViewById<View>(R.id.containerMenu).isShown)
        // Ties the row at adapter position 1 to the first of the banner adapter's songs: the song
        // sheet shows that same object.
        assertSame(home.bannerAdapter!!.songs!![0], activity._songDetailFragment!!.currentSong)

        // With the pager on page 1, the song info must close the sheet and bring the pager back to
        // page 0.
        pager.currentItem = 1
        click(R.id.groupSongDetailInfo)
        assertFalse(sheetOpen())
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun theTvEntryStopsTheRadioShowsLiveTvAndResumesOnReturn() {
        MainHost.consentPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // the stream waits for the answer (refused: no DMP engine, whose state outlives a test)
        runUntil { playing() } // autoplay
        val t0 = SystemClock.uptimeMillis()
        runUntil { SystemClock.uptimeMillis() > t0 + 3000 } // what else the consent answer starts has run
        click(R.id.sectionMenuOpen)
        click(R.id.sectionMenuRMCTv)
        // Waits for the state to leave PLAYING, not for one particular state, so paused or stopped
        // both pass.
        runUntil { !playing() }
        // Robolectric records an activity started for a result without launching it; the intent is
        // read from that record.
        val tv = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebviewVideoActivity::class.java.name, tv.intent.component!!.className)
        // The expected stream is the liveStreaming entry of the remote config JSON, read from a
        // path relative to the test's working directory, so no URL is copied into the test.
        val remote = JsonParser().parse(File("stubs/data/remote_config.json").readText()).asJsonObject["entries"].asJsonObject
        assertEquals(remote["liveStreaming"].asString, tv.intent.getStringExtra(VIDEO_URI))
        assertFalse(sheetOpen())

        // Returns RESULT_CANCELED with no data for the TV intent, as when the user leaves the TV
        // screen; the radio must then play again.
        shadowOf(activity).receiveResult(tv.intent, Activity.RESULT_CANCELED, null)
        runUntil { playing() }
    }
}
