/*
 * Calls the endpoints of the API client, built from BuildConfig values, against the stub server.
 * Each test checks parsed responses and, for unknown ids, that the call fails with HTTP 404. Every
 * call blocks on its first value, so each assertion sees a finished request. API_APP is passed as
 * the first argument of most api calls.
 */
package it.mediaset.radiomodule.api

import android.app.Application

import it.mediaset.radiomodule.application.MusicType
import it.obvara.android.rmc.BuildConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import io.reactivex.Observable
import retrofit2.HttpException
import stubserver.StubServer

/**
 * The API client built as RMCRadioApplication builds it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationApiTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val controller = MediasetRadioAPIController(RuntimeEnvironment.getApplication(), BuildConfig.CONFIG_ENV,
            BuildConfig.CONFIG_APP_ID, BuildConfig.VERSION_NAME, BuildConfig.API_ENDPOINT, BuildConfig.API_APP)
    private val api = controller.api
    private val app = BuildConfig.API_APP

    private fun assertNotFound(call: Observable<*>) {
        // await blocks until the call terminates; the predicate accepts only a retrofit
        // HttpException with code 404.
        call.test().await().assertError { it is HttpException && it.code() == 404 }
    }

    @Test
    fun initLoadsOnAirScheduleAndConfig() {
        val init = controller.init().blockingFirst()
        val onAir = init.onAir.onair[0]
        // Media URLs in responses are absolute, under API_ENDPOINT.
        assertEquals("${BuildConfig.API_ENDPOINT}/audio/diretta.wav", onAir.stream_android)
        assertEquals(listOf(1, 2, 3, 4, 5), onAir.latest_songs!!.map { it.posizione })
        assertEquals("obleno.station.example", init.configJson.obleno_server)
        val week = init.palinsesto.palinsesto!!
        // The week has one entry per key of GIORNI_TO_IDX, in that map's key order.
        assertEquals(GIORNI_TO_IDX.keys.toList(), week.map { it.giorno })
        // every day is covered from 00:00 to 24:00, so a programme is always on air
        week.forEach { day ->
            val p = day.programmi!!
            assertEquals("00:00", p.first().ora_inizio)
            // A day ends at "00:00", which stands for midnight at the end of the day.
            assertEquals("00:00", p.last().ora_fine)
            // Each programme ends exactly where the next begins, so the day has no gaps.
            p.zipWithNext().forEach { (a, b) -> assertEquals(a.ora_fine, b.ora_inizio) }
        }
        assertNotNull(week.currentProgram())
        // Exactly one day of the week is today, whichever weekday the test runs on.
        assertEquals(1, week.count { it.isToday() })
    }

    @Test
    fun programmeDetailAndUnknownId() {
        val p = api.dettaglioProgramma(app, "sera").blockingFirst().programma[0]
        assertEquals("Sera d'Autore", p.nome_programma)
        // The detail response carries the flags for whether the programme has a podcast or a
        // replay.
        assertEquals(true, p.hasPodcast)
        assertEquals(false, p.hasReplica)
        assertNotFound(api.dettaglioProgramma(app, "nessuno"))
    }

    @Test
    fun podcastsAndTheirEpisodes() {
        assertEquals(listOf("buongiorno", "sera", "classifica"), api.podcastList(app).blockingFirst().podcast_audio!!.map { it.slug })
        val episodes = controller.podcastAudioList("sera").blockingFirst().podcast_audio!!
        assertEquals(listOf("Storie di cantautori", "Canzoni e città"), episodes.map { it.titolo })
        // Episodes come back with a musicId typed PODCAST_AUDIO, which is how the player tells
        // content types apart.
        assertEquals(MusicType.PODCAST_AUDIO, episodes[0].musicId!!.type)
        assertNotFound(api.podcastAudioList(app, "nessuno"))
    }

    @Test
    fun replicheOfAProgramme() {
        assertEquals(listOf("buongiorno", "strada", "weekend"), api.repliche(app).blockingFirst().repliche!!.map { it.slug })
        val replica = api.replica(app, "strada").blockingFirst().replica!![0]
        assertEquals("Sulla Strada di Casa", replica.titolo)
        // The second broadcast's musicId id is its full audio URL.
        assertEquals("${BuildConfig.API_ENDPOINT}/audio/repliche/strada-2.wav", replica.trasmissioni!![1].musicId!!.id)
        assertNotFound(api.replica(app, "nessuno"))
    }

    @Test
    fun chartsWebRadiosAndNews() {
        val chart = api.playlistList(app).blockingFirst().classifiche!![1]
        // The chart id is numeric but is passed to playlist as a string.
        val songs = api.playlist(app, chart.id_classifica.toString()).blockingFirst().classifica!!.brani!!
        assertEquals(listOf("Notte chiara", "Mille finestre", "Sabbia e sale"), songs.map { it.titolo })
        assertEquals(MusicType.PLAYLIST_AUDIO, songs[0].musicId!!.type)
        assertNotFound(api.playlist(app, "999"))

        val radios = api.webRadioList(app).blockingFirst().webradios!!
        assertTrue(radios.webradioChannel!![0].musicId!!.isOnAir)
        // musicId's toString joins type and id with a slash, as in "WEBRADIO_AUDIO/lounge".
        assertEquals("WEBRADIO_AUDIO/lounge", radios.webradioChannel!![1].musicId.toString())
        assertEquals(2, radios.musicStar!!.size)

        val categories = api.newsCategories(app).blockingFirst().categories!!
        val news = api.newsForCategoryLink(categories[1].link!!).blockingFirst()
        assertEquals(listOf("Concerto in piazza", "La radio al festival del mare"), news.news!!.map { it.titolo })
        assertEquals("Eventi", news.news!![0].sezione)
        // An empty category returns an empty news list, not an error.
        assertEquals(0, api.newsForCategoryLink(categories[3].link!!).blockingFirst().news!!.size)
    }

    @Test
    fun galleriesAndVideosByPage() {
        // With page size 10 and 12 galleries in total, page 2 holds the last two, g11 and g12.
        val page2 = api.galleryList(app, 2, 10).blockingFirst()
        assertEquals(12, page2.total)
        assertEquals(listOf("g11", "g12"), page2.gallery.map { it.galleryId })
        assertEquals(3, api.gallery(app, "g1").blockingFirst().gallery.galleryThumbs!!.size)
        assertNotFound(api.gallery(app, "g99"))
        val videos = api.videoList(app, 1, 10).blockingFirst()
        assertEquals(10, videos.videos.size)
        // Video detail is looked up by the galleryId of a list entry.
        val video = api.video(app, videos.videos[2].galleryId!!).blockingFirst().videos
        assertEquals("${BuildConfig.API_ENDPOINT}/video/v3.html", video.file_video)
    }

    @Test
    fun notificationTokenAndSongPreferences() {
        val token = "token-${System.nanoTime()}"
        // A fresh token starts with no preferences.
        assertEquals(0, api.notificationPreferencesList(token).blockingFirst().size)
        // A preference for a token not yet created is rejected with 404, so the token must be
        // created first.
        assertNotFound(api.notificationPreferences(token, "create", "song", "I Gabbiani - Luci del porto"))
        api.notificationCreateToken(token, "android", "8", "4").blockingFirst()
        api.notificationPreferences(token, "create", "song", "I Gabbiani - Luci del porto").blockingFirst()
        api.notificationPreferences(token, "create", "song", "Le Ombre - Mille finestre").blockingFirst()
        // Deleting removes only the named song and leaves the other preference in place.
        api.notificationPreferences(token, "delete", "song", "I Gabbiani - Luci del porto").blockingFirst()
        assertEquals(listOf("Le Ombre - Mille finestre"), api.notificationPreferencesList(token).blockingFirst().map { it.custom })
        // Clean removes every song preference of the token in one call.
        api.notificationPreferencesClean(token, "song").blockingFirst()
        assertEquals(0, api.notificationPreferencesList(token).blockingFirst().size)
    }
}
