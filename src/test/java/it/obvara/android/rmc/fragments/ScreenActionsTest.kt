/*
 * Drives each screen as a user would, by clicking views and rows, on a MainActivity started
 * through MainHost with Joda's clock fixed. Tests check the playback id, started intents, dialogs
 * and stored settings that result. start waits for the home screen and the consent prompt, refuses
 * consent, waits for the autoplayed stream and clears startup intents, so started() reads only the
 * test's own. end restores the system clock and releases playback. Helpers find the top fragment
 * by its back-stack tag, scroll rows into existence before reading them, and register handlers so
 * intents resolve.
 */
package it.obvara.android.rmc.fragments

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import it.mediaset.radiomodule.api.PlaylistItem
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Song
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.activity.MainActivityTest.Companion.texts
import it.obvara.android.rmc.activity.MainHost
import it.obvara.android.rmc.activity.VIDEO_URI
import it.obvara.android.rmc.activity.WebviewVideoActivity
import it.obvara.android.rmc.adapter.ProgrammaAdapter
import it.obvara.android.rmc.fragments.home.HomeFragment
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * Each screen's actions, driven through its views as the user does, on MainActivity against the
 * stand-in server. The clock reads Monday 3 March 2025, 21:00: "Sera d'Autore" (20:00–24:00) is on air.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class ScreenActionsTest {
    companion object {
        /**
         * The prefix of the links and stream URLs in the server's data.
         */
        const val S = "https://www.station.example"

        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val app = MainHost.app
    private lateinit var main: MainActivity
    /**
     * A getter, so the home fragment is looked up again on each use.
     */
    private val home get() = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()

    @Before
    fun start() {
        // Fixed before the activity starts, so the first load picks what is on air by this time.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2025, 3, 3, 21, 0).millis)
        main = MainHost.start()
        MainHost.runUntil { main.findViewById<View>(R.id.mainLoadingProgressScreen).visibility == View.GONE && "Sera d'Autore" in texts(home) }
        MainHost.runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }     // the consent prompt, refused
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        MainHost.runUntil { app.currentMusicId != null }    // the live stream autoplays
        // Otherwise started() would first return the intents started while launching.
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun end() {
        // Joda's fixed clock is global, so it is restored before later tests run.
        DateTimeUtils.setCurrentMillisSystem()
        PlaybackHost.release()
    }

    /** Waits until the screen on top shows all of [shown]; returns its view. */
    private fun shows(vararg shown: String): View {
        // A lambda, so each poll finds the current top fragment again: fragments are tagged with
        // their back-stack index, so the top one is count - 1.
        val top = { main.supportFragmentManager.run { findFragmentByTag((backStackEntryCount - 1).toString()) }?.view }
        MainHost.runUntil { texts(top()).containsAll(shown.toList()) }
        return top()!!
    }

    /**
     * The fragment MainHost.open returns is dropped; the view comes from shows once its texts
     * appear.
     */
    private fun open(section: Int, data: Any?, vararg shown: String) = MainHost.open(main, section, data).let { shows(*shown) }

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        // Idles the main looper so the work the click posts runs before the test goes on.
        PlaybackHost.idleMain()
    }

    /** The row at [position] of [list], scrolled into view. */
    private fun rowAt(list: RecyclerView, position: Int): View {
        // A holder exists only once its row is laid out, so the scroll is repeated inside the wait
        // until it appears.
        MainHost.runUntil { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Lazy, so each row is scrolled to only when reached, and a search stops scrolling at its
     * match.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).asSequence().map { rowAt(list, it) }

    /**
     * Returns the first row, in the given list, that shows the text; if none does, first throws
     * NoSuchElementException.
     */
    private fun row(screen: View, text: String, list: Int = R.id.recycler) = rows(screen.findViewById(list)).first { text in texts(it) }

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /** The intent a chooser was started with. */
    private fun chosen(): Intent = started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT)!!

    /** Some app handles [action] (on [scheme] links). */
    private fun install(action: String, scheme: String? = null) = ComponentName("app.example", action).let {
        // Registers an activity named after the action with a default-category filter for it,
        // adding the scheme when given, so matching implicit intents resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); scheme?.let(::addDataScheme) })
    }

    @Test
    fun homeShowsTheProgrammeOnAirItsTimesAndTheLatestSongsInTheirOrder() {
        assertEquals("dalle 20:00 alle 24:00", home.findViewById<TextView>(R.id.textOrari).text)    // a programme ending at midnight
        // the drag hint first, then the songs from the latest (the list follows the songs of the stream)
        MainHost.runUntil { app.observableOnAir.value!!.onair[0].latest_songs!!.sortedBy { it.posizione }.map { it.brano } ==
                rows(home.findViewById(R.id.recycler)).drop(1).map { it.findViewById<TextView>(R.id.textSongName).text.toString() }.toList() }
    }

    @Test
    fun shareStartsTheChooserWithEachKindOfItemsText() {
        click(home, R.id.buttonShareMain)   // an item with its share: title, description, link
        assertEquals("Sera d'Autore\nI grandi cantautori e le loro storie.\n$S/programmi/sera", chosen().getStringExtra(Intent.EXTRA_TEXT))
        // Row 0 is the drag hint, so row 1 is the first song.
        val song = rowAt(home.findViewById(R.id.recycler), 1)
        click(song, R.id.buttonBannerShare)   // a song: a sentence with the app's link
        assertEquals("Sto ascoltando il brano ${song.findViewById<TextView>(R.id.textSongName).text} su Radio Monte Carlo. Scarica l'app! ${app.configRadioAppLinkPlaystore}",
                chosen().getStringExtra(Intent.EXTRA_TEXT))
        // Opens the replica list of "strada" and clicks the Share button on that date's row.
        click(row(open(R.id.sectionReplicheProgramma, "strada", "Venerdì 7 marzo"), "Venerdì 7 marzo"), R.id.buttonShare)   // a replica: its Share
        assertEquals("Sulla Strada di Casa - Venerdì 7 marzo\n\n$S/repliche/strada/2", chosen().getStringExtra(Intent.EXTRA_TEXT))
        // A chart opened from a bare PlaylistItem holding only its id and title.
        val chart = open(R.id.sectionPlaylistItems, PlaylistItem("101", "Hit Parade"), "Ultimo treno")
        click(row(chart, "Ultimo treno"), R.id.buttonPlaylistShare)   // a chart song: title, artist, store link
        assertEquals("Ultimo treno\nSofia Dal Mare\nhttps://play.google.com/store/search?c=music&q=Sofia+Dal+Mare+Ultimo+treno",
                chosen().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun contactsStartTheChatOrSmsTheCallTheMailAndTheSocials() {
        var contacts = open(R.id.sectionContatti, null)
        click(contacts, R.id.buttonContattiTwitter)     // no browser: nothing opens
        assertNull(shadowOf(app).nextStartedActivity)
        // With checkActivities(true), startActivity throws for an intent no activity resolves, so
        // only registered handlers open.
        shadowOf(app).checkActivities(true)         // no chat app: the SMS to the studio
        // Only a chooser is handled, so the chat button falls back to an SMS sent through a
        // chooser.
        install(Intent.ACTION_CHOOSER)
        click(contacts, R.id.buttonContattiWhattsapp)
        chosen().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("smsto:390000000000", it.dataString) }
        // Back to the default, where intents are recorded whether they resolve or not.
        shadowOf(app).checkActivities(false)

        contacts = open(R.id.sectionContatti, null)
        // Once an https VIEW handler exists, each social button opens its own link.
        install(Intent.ACTION_VIEW, "https")
        for ((button, url) in mapOf(R.id.buttonContattiTwitter to "https://twitter.com/example_station",
                R.id.buttonContattiInstagram to "https://www.instagram.com/example_station/", R.id.buttonContattiFacebook to "https://www.facebook.com/example_station")) {
            click(contacts, button)
            assertEquals(url, started().dataString)
        }
        click(contacts, R.id.buttonContattiCall)
        // The call button opens the dialler with the number rather than calling.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5550100", it.dataString) }
        click(contacts, R.id.buttonContattiMail)
        // The mail goes through a chooser; the address is the data's scheme-specific part, and the
        // subject is preset.
        chosen().let { assertEquals("contact@station.example", it.data!!.schemeSpecificPart); assertEquals("Alla redazione", it.getStringExtra(Intent.EXTRA_SUBJECT)) }
        click(contacts, R.id.buttonContattiWhattsapp)
        // With an https handler present, the chat button opens the web chat link instead of the
        // SMS.
        assertEquals("https://api.whatsapp.com/send?phone=390000000000", started().dataString)
    }

    @Test
    fun programmeDetailOpensItsPodcastsAndItsRepliche() {
        click(home, R.id.textTitle)     // the programme on air has podcasts and no repliche
        var detail = shows("Sera d'Autore", "I grandi cantautori e le loro storie.")
        // The repliche button hides when the programme has none.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.buttonRepliche).visibility)
        click(detail, R.id.buttonPodcast)
        shows("Sera d'Autore", "Storie di cantautori", "Canzoni e città")
        detail = open(R.id.sectionPalinsestoDettaglio, "strada", "Sulla Strada di Casa")
        // The podcast button hides when the programme has none.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.buttonPodcast).visibility)
        click(detail, R.id.buttonRepliche)
        shows("Sulla Strada di Casa", "Giovedì 6 marzo", "Venerdì 7 marzo")
    }

    @Test
    fun scheduleShowsTheDayPickedAndHighlightsTheProgrammeOnAir() {
        val schedule = open(R.id.sectionPalinsesto, null, "PALINSESTO", "Notte Fonda")
        // Pairs each programme row's name with whether its on-air histogram shows; rows without a
        // name view are skipped.
        fun programmes() = rows(schedule.findViewById(R.id.recycler)).mapNotNull { r ->
            r.findViewById<TextView>(R.id.textNomeProgramma)?.let { it.text.toString() to r.findViewById<View>(R.id.imageHistogram).isShown } }.toList()
        // Only the programme on air at the fixed Monday 21:00 is highlighted.
        assertEquals(listOf("Sera d'Autore"), programmes().filter { it.second }.map { it.first })    // today, Monday
        // Picks the day labelled "D" in the day selector.
        click(row(schedule, "D", R.id.selector), R.id.textValue)
        assertEquals(listOf("Notte Fonda", "Weekend Insieme", "La Classifica", "Sera d'Autore"), programmes().map { it.first })
        // a programme with no hosts shows no "Con"
        (schedule.findViewById<RecyclerView>(R.id.recycler).adapter as ProgrammaAdapter).programmi = listOf(Programma(nome_programma = "Senza voce", conduttori = listOf()))
        assertEquals("", row(schedule, "Senza voce").findViewById<TextView>(R.id.textConduttoriProgramma).text.toString())
    }

    @Test
    fun replicheListOpensAProgrammesRepliche_OnePlays() {
        click(row(open(R.id.sectionReplicheTutte, null, "Buongiorno Radio"), "Sulla Strada di Casa"), R.id.buttonOpen)
        click(row(shows("Giovedì 6 marzo", "Venerdì 7 marzo"), "Venerdì 7 marzo"), R.id.buttonPlay)
        // Playing a replica sets the current id to REPLICA_AUDIO and the broadcast's audio URL.
        assertEquals("REPLICA_AUDIO/$S/audio/repliche/strada-2.wav", app.currentMusicId.toString())
    }

    @Test
    fun podcastListOpensAPodcastsEpisodes_OnePlays() {
        click(row(open(R.id.sectionPod, null, "Buongiorno Radio"), "Sera d'Autore"), R.id.buttonOpen)
        click(row(shows("Storie di cantautori", "Canzoni e città"), "Canzoni e città"), R.id.buttonPlay)
        assertEquals("PODCAST_AUDIO/$S/audio/podcast/sera-2.wav", app.currentMusicId.toString())
    }

    @Test
    fun chartsOpenTheirSongs_ASongPlaysAndIsBoughtAtTheStore() {
        // The whole chart row is clickable; it has no button of its own for opening.
        row(open(R.id.sectionPlaylist, null, "Hit Parade"), "Hit Parade").performClick()
        val songs = shows("Luci del porto")
        click(row(songs, "Strade bagnate"), R.id.buttonOpenPlaylist)
        assertEquals("PLAYLIST_AUDIO/$S/audio/classifiche/101-3.wav", app.currentMusicId.toString())
        click(row(songs, "Strade bagnate"), R.id.buttonBuy)
        // Buying opens a store search for artist and title, with spaces written as +.
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://play.google.com/store/search?c=music&q=Nico+Ferri+Strade+bagnate", it.dataString) }
    }

    @Test
    fun webRadiosPlayAndShare() {
        val radios = open(R.id.sectionWebradio, null, "Diretta")
        click(row(radios, "Lounge"), R.id.buttonOpenWebRadio)
        assertEquals("WEBRADIO_AUDIO/lounge", app.currentMusicId.toString())
        click(row(radios, "Diretta"), R.id.buttonOpenWebRadio)    // the station's own stream
        // The station's own stream plays as ONAIR, not as a web radio.
        assertEquals("ONAIR/_", app.currentMusicId.toString())
        click(row(radios, "Lounge"), R.id.buttonWebRadioShare)
        assertEquals("Lounge\n\n$S/webradio/lounge", chosen().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun newsShowsEachCategory_RefreshesOnPull_OpensAnArticle() {
        val news = open(R.id.sectionNews, null, "Musica", "I Gabbiani tornano in tour")
        click(row(news, "Cinema", R.id.selector), R.id.textValue)
        // A category with no articles shows this notice instead of a list.
        shows("Non ci sono news in questa categoria")
        click(row(news, "Eventi", R.id.selector), R.id.textValue)
        shows("Concerto in piazza")
        // pulled down, the list loads its category again
        val swipe = news.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Down at the top, two moves dragging down to y = 1000, then up: a drag long enough to
        // start a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f))
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, y, 0))
        // The layout must be refreshing as soon as the drag ends.
        assertTrue(swipe.isRefreshing)
        // the spinner's animation ends in a draw pass, which the host does not make
        val spinner = (0 until swipe.childCount).map(swipe::getChildAt).first { it !is RecyclerView }
        MainHost.runUntil { spinner.animation?.hasEnded() ?: true }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        // The refresh ends once the category has loaded again.
        MainHost.runUntil { !swipe.isRefreshing }
        click(row(shows("Concerto in piazza"), "Concerto in piazza"), R.id.buttonOpenMedia)
        // The article page shows its title and date.
        shows("Concerto in piazza", "07/03/2025")
    }

    @Test
    fun galleriesLoadPageByPage_AGalleryShowsItsPhotosInAPager() {
        val list = open(R.id.sectionFoto, null, "Galleria 1: Concerto in piazza").findViewById<RecyclerView>(R.id.recycler)
        val firstPage = list.adapter!!.itemCount
        rowAt(list, firstPage - 1)      // the end of the first page asks for the next
        MainHost.runUntil { list.adapter!!.itemCount > firstPage }
        // Galleria 11 comes from the page loaded after the first.
        click(rows(list).first { "Galleria 11: Viaggio in città" in texts(it) }, R.id.buttonOpenMedia)
        val detail = shows("Galleria 11: Viaggio in città")
        MainHost.runUntil { detail.findViewById<ViewPager>(R.id.pagerGallery).adapter?.count == 4 }     // a page per photo
        // The pager's indicator shows for a gallery with several photos.
        assertTrue(detail.findViewById<View>(R.id.pagerIndicatorGallery).isShown)
    }

    @Test
    fun videosOpenTheirDetail_ThePlayerPlaysTheVideo() {
        click(row(open(R.id.sectionVideo, null, "Video 1: Live in studio"), "Video 2: Intervista a Chiara Lune"), R.id.buttonOpenMedia)
        // Clicking the thumbnail opens the video activity with the page URL in VIDEO_URI.
        click(shows("Video 2: Intervista a Chiara Lune", "18/03/2025"), R.id.imageVideoThumb)
        started().let {
            assertEquals(ComponentName(app, WebviewVideoActivity::class.java), it.component)
            assertEquals("$S/video/v2.html", it.getStringExtra(VIDEO_URI))
        }
    }

    @Test
    fun settingsSwitchAutoplayClearSongAlertsAndOpenThePolicies() {
        val settings = open(R.id.sectionImpostazioni, null)
        val autoplay = app.autoplayEnabled.get()
        click(settings, R.id.buttonImpostazioniAutoplay)
        // The click flips both the stored setting and the switch.
        assertEquals(!autoplay, app.autoplayEnabled.get())
        assertEquals(!autoplay, settings.findViewById<CompoundButton>(R.id.switchAutoplay).isChecked)

        val api = app.apiController.api
        val song = Song(brano = "Luci del porto", artista = "I Gabbiani")
        // A fresh token on each run, so alerts stored by earlier runs are not under it.
        app.notificationToken.set("token-${System.nanoTime()}")
        // The token must be synced before an alert can be stored under it.
        app.registerNotificationToken()
        MainHost.runUntil { app.notificationTokenIsSync.get() }
        // Turns on an alert for the song; the server's list for the token is polled until it holds
        // an entry.
        app.alertForSong(null, song, true)
        MainHost.runUntil { api.notificationPreferencesList(app.notificationToken.get()).blockingFirst().isNotEmpty() }
        // Clearing asks for confirmation; the positive button confirms.
        click(settings, R.id.buttonCancellaNotifiche)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The one-argument alertForSong reads whether the alert is still on.
        MainHost.runUntil { !app.alertForSong(song) }
        // The server's list for the token ends empty too.
        assertEquals(listOf<Any>(), api.notificationPreferencesList(app.notificationToken.get()).blockingFirst())

        click(settings, R.id.buttonPrivacyPolicy)
        // Each policy button opens its configured link.
        assertEquals("$S/privacy", started().dataString)
        click(settings, R.id.buttonCookiesPolicy)
        assertEquals("$S/cookie", started().dataString)
    }

    @Test
    fun sleepTimerSetsTheTimeChosen() {
        click(open(R.id.sectionImpostazioni, null), R.id.buttonSetSleepTime)
        val sleep = shows("OFF")
        // The sleep screen's button opens a dialog of durations.
        click(sleep, R.id.groupButton)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.buttonSleep30).performClick()
        // Choosing 30 stores 30 minutes and closes the dialog, and the screen then shows the
        // choice.
        assertEquals(30L, app.sleepTime.get())
        assertFalse(dialog.isShowing)
        shows("30 min")
    }
}
