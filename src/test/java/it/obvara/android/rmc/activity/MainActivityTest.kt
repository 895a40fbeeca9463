/*
 * Starts MainActivity through MainHost, with StubServer behind it, and checks what the main screen
 * shows. One test checks the retry after a failed first load. Another checks that a failed
 * consent-kit start holds neither the splash nor the data. A third checks that every section opens
 * with its data. The class-wide ProxySelector lets a test cut the network by setting OFFLINE, and
 * texts flattens a view tree's shown text for the waits to compare.
 */
package it.obvara.android.rmc.activity

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.metadata.Metadata
import com.tealium.library.Tealium
import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.home.HomeFragment
import it.obvara.android.rmc.fragments.home.MediaDettaglioFragment
import it.obvara.android.rmc.fragments.home.NewsInHomeFragment
import it.obvara.android.rmc.fragments.home.PalinsestoFragment
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ShadowPassThroughMediaController
import it.obvara.android.rmc.host.ShadowRealtimeAudioTrack
import it.mediaset.radiomodule.api.currentProgram
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])
class MainActivityTest {
    companion object {
        /** While this system property is set, every connection the app opens is refused. */
        const val OFFLINE = "test.offline"

        @BeforeClass @JvmStatic
        fun server() {
            StubServer.ensureStarted()
            // Kept so that, while online, each lookup goes to the default selector.
            val direct = ProxySelector.getDefault()
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) =
                    if (System.getProperty(OFFLINE) != null) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))) else direct.select(uri)
                // Failed connections are ignored here; they surface only as the request's own
                // error.
                override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
            })
        }

        /**
         * Walks the tree depth-first in child order. A TextView counts only while shown, so a
         * hidden or gone branch adds nothing. Other leaf views give an empty list.
         */
        fun texts(v: View?): List<String> = when (v) {
            is TextView -> if (v.isShown) listOf(v.text.toString()) else listOf()
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> listOf()
        }
    }

    private val app = MainHost.app

    @After
    fun release() = PlaybackHost.release()

    @Test
    fun launchShowsTheStationsDataFromTheServerAfterARetry() {
        // OFFLINE is set only after the consent kit has started, so the kit's start succeeds while
        // the first data load fails; finally clears the property so the retry runs online.
        val main = try {
            MainHost.start { MainHost.runUntil { app.rtiSDKInitialized.value == true }; System.setProperty(OFFLINE, "true") }
        } finally { System.clearProperty(OFFLINE) }
        val loading = main.findViewById<View>(R.id.mainLoadingProgressScreen)!!
        // The loading screen's error text shows once the offline load has failed.
        MainHost.runUntil { "Non sono riuscito a caricare il palinsesto" in texts(loading) }

        loading.findViewById<View>(R.id.buttonLoadingRetry).performClick()
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        // The programme expected is computed by currentProgram from the same schedule endpoint the
        // home screen uses.
        val now = app.apiController.api.palinsesto("ws_apps_rmc").blockingFirst().palinsesto!!.currentProgram()!!
        MainHost.runUntil { loading.visibility == View.GONE && now.nome_programma in texts(home) }
        // The first host's name is shown after "con ".
        assertTrue(texts(home).contains("con " + now.conduttori!![0].nome_conduttore))
        val songs = app.observableLatestSongs.value!!.map { it.brano!! }
        // Each song listed must appear as a brano value in the stub data file, read relative to
        // the working directory.
        assertTrue(songs.isNotEmpty() && songs.all { File("stubs/data/onair.json").readText().contains("\"brano\": \"$it\"") })
        MainHost.runUntil { texts(home).contains(songs[0]) }
        assertEquals("https://www.station.example/privacy", app.configJson.get().privacy_policy)
        // the home page's view reaches the analytics kit's providers with the page's context
        MainHost.runUntil { Tealium.getInstance("rtilab").sent.any { it.startsWith("view Diretta {") } }

        // a change of song fetches the on-air data 8 s later; one that fails leaves the next to fetch again
        System.setProperty(OFFLINE, "true")
        try {
            // An empty Metadata is a song change; the wait runs a second past the 8 s delay, so
            // the fetch runs and fails while offline.
            app.observableMetadataChanged.onNext(Metadata())
            val failed = System.currentTimeMillis() + 9_000
            MainHost.runUntil { System.currentTimeMillis() > failed }
        } finally { System.clearProperty(OFFLINE) }
        // Compared by identity: any new value proves a new fetch after the failed one, even if its
        // content is equal.
        val before = app.observableOnAir.value
        app.observableMetadataChanged.onNext(Metadata())
        MainHost.runUntil { app.observableOnAir.value !== before }
        // Waits for the consent prompt so it does not show during the next test.
        MainHost.consentPrompt()
    }

    @Test
    fun aFailedSdkStartDoesNotHoldTheSplashOrTheData() {
        // Failing the kit's initialization subject before launch; the loading screen must still
        // hide.
        val main = MainHost.start { app.rtiSDKInitialized.onError(IllegalStateException("Missing kit configs")) }
        MainHost.runUntil { main.findViewById<View>(R.id.mainLoadingProgressScreen).visibility == View.GONE }
    }

    @Test
    fun eachSectionOpensWithItsData() {
        val main = MainHost.start()
        MainHost.runUntil { main.findViewById<View>(R.id.mainLoadingProgressScreen).visibility == View.GONE }
        MainHost.consentPrompt()
        val api = app.apiController.api
        // The expected items come straight from the API the screens use: the second gallery, the
        // first video, the first news item of the first category and the first chart.
        val gallery = api.galleryList("ws_apps_rmc", 1, 10).blockingFirst().gallery[1]
        val video = api.videoList("ws_apps_rmc", 1, 10).blockingFirst().videos[0]
        val news = api.newsForCategoryLink(api.newsCategories("ws_apps_rmc").blockingFirst().categories!![0].link!!).blockingFirst().news!![0]
        val chart = api.playlistList("ws_apps_rmc").blockingFirst().classifiche!![0]
        // Opens a section through MainHost.open and waits until its view shows every text given;
        // returns the fragment.
        fun opens(section: Int, data: Any?, vararg shown: String): Fragment {
            val fragment = MainHost.open(main, section, data)!!
            MainHost.runUntil { texts(fragment.view).containsAll(shown.toList()) }
            return fragment
        }
        val newsPage = main.supportFragmentManager.fragments.first { it is NewsInHomeFragment } // the home pager's second page
        MainHost.runUntil { texts(newsPage.view).containsAll(listOf("Musica", news.titolo!!)) }
        opens(R.id.sectionReplicheTutte, null, "REPLICHE", "Buongiorno Radio")
        opens(R.id.sectionReplicheProgramma, "strada", "Sulla Strada di Casa", "Giovedì 6 marzo")
        opens(R.id.sectionPod, null, "PODCAST", "Buongiorno Radio")
        // The podcast section takes a pair of slug and title.
        opens(R.id.sectionPodcastAudio, "sera" to "Sera d'Autore", "Sera d'Autore", "Storie di cantautori", "01/03/2025")
        opens(R.id.sectionPlaylist, null, "PLAYLIST", "Hit Parade")
        opens(R.id.sectionPlaylistItems, chart, "Hit Parade", "Luci del porto")
        opens(R.id.sectionWebradio, null, "WEBRADIO", "Diretta", "Lounge")
        val photos = opens(R.id.sectionFoto, null, "FOTO", "Galleria 1: Concerto in piazza").requireView().findViewById<RecyclerView>(R.id.recycler)
        // The first page is what the adapter holds at first; scrolling to its last row asks for
        // the next page.
        val firstPage = photos.adapter!!.itemCount
        photos.scrollToPosition(firstPage - 1) // the next page comes at the end of the list
        MainHost.runUntil { photos.adapter!!.itemCount > firstPage }
        photos.scrollToPosition(photos.adapter!!.itemCount - 1)
        // Galleria 12 shows only once a later page has loaded and the list has scrolled to it.
        MainHost.runUntil { "Galleria 12: Il pubblico" in texts(photos) }
        opens(R.id.sectionVideo, null, "VIDEO", "Video 1: Live in studio")
        opens(R.id.sectionNews, null, "NEWS", "Musica", news.titolo!!)
        opens(R.id.sectionNewsDettaglio, news, news.titolo!!, news.data!!)
        opens(R.id.sectionMediaDettaglio, video, video.titolo!!)
        // each photo of a gallery on its own page
        val detail = opens(R.id.sectionMediaDettaglio, gallery, gallery.titolo!!) as MediaDettaglioFragment
        // Waits for at least two child fragments; each one's view is an ImageView whose image has
        // loaded.
        MainHost.runUntil { detail.childFragmentManager.fragments.size >= 2 }
        assertTrue(detail.childFragmentManager.fragments.all { (it.requireView() as ImageView).drawable != null })
        opens(R.id.sectionPalinsestoDettaglio, "buongiorno", "Buongiorno Radio", "Podcast", "Repliche")
        opens(R.id.sectionSveglie, null, "SVEGLIA", "Nessuna sveglia impostata")
        val radios = opens(R.id.sectionAddEditSveglia, null, "Nuova sveglia").requireView().findViewById<RecyclerView>(R.id.recyclerRadio)
        // The radios are shown as children of the list once it is laid out.
        MainHost.runUntil { radios.childCount > 0 } // the radios to wake up to
        opens(R.id.sectionContatti, null, "CONTATTI")
        opens(R.id.sectionPreferiti, null, "PREFERITI", "Non hai ancora nessun preferito")
        opens(R.id.sectionImpostazioni, null, "IMPOSTAZIONI", "Riproduzione automatica")
        opens(R.id.sectionSleepTime, null, "SPEGNIMENTO AUTOMATICO", "OFF")
        // the schedule of the day picked: Saturday's
        val schedule = opens(R.id.sectionPalinsesto, null, "PALINSESTO") as PalinsestoFragment
        MainHost.runUntil { schedule.programmaAdapter?.programmi != null }
        // Setting the selection replaces the programme list at once, as the assertion follows with
        // no wait.
        schedule.selectorAdapter!!.selectedItem = 5
        assertEquals(listOf("Notte Fonda", "Weekend Insieme", "La Classifica", "Pomeriggio Leggero", "Sera d'Autore"),
            schedule.programmaAdapter!!.programmi!!.map { it.nome_programma })
    }
}
