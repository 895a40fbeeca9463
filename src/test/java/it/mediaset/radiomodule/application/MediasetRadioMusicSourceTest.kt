/*
 * Exercises the app's music source on Robolectric, with StubServer answering its requests. Tests
 * browse by media id and then resolve an id to metadata carrying a stream URL, title and subtitle.
 * The server is started once for the class, before any test reads the source. Every query is an Rx
 * stream read with blockingFirst, so each check waits for the first emission.
 */
package it.mediaset.radiomodule.application

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import it.obvara.android.rmc.BuildConfig
import it.obvara.android.rmc.application.RMCRadioApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/** The catalogue behind the player: browsing fetches what is not loaded yet; ids resolve to a URL and titles. */
@RunWith(RobolectricTestRunner::class)
class MediasetRadioMusicSourceTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    /**
     * The application is created again before each test, so each test gets its own source with
     * nothing loaded yet.
     */
    private val source = (RuntimeEnvironment.getApplication() as RMCRadioApplication).musicSource

    /**
     * Only the first emission counts; a stream that never emits would block the test.
     */
    private fun children(id: String) = source.children(id).blockingFirst()

    @Test
    fun browsingFetchesCategoriesAndTheirItems() {
        // The root lists the five categories in this order, each titled through its description.
        assertEquals(listOf("Diretta", "Web Radio", "Podcast", "Repliche", "Playlist"), children("root").map { it.description.title })
        val podcasts = children("podcast")
        assertTrue(podcasts.all { it.isBrowsable })
        // A podcast's item is itself browsable; browsing it fetches its episodes.
        val episodes = children(podcasts.first { it.mediaId == "podcast/sera" }.mediaId!!)
        assertEquals(listOf("Storie di cantautori", "Canzoni e città"), episodes.map { it.description.title })
        assertTrue(episodes.all(MediaItem::isPlayable))
        // A browsed episode resolves to the server endpoint plus its audio path, with its date as
        // the subtitle.
        val m = source.metadata(episodes[0].mediaId!!).blockingFirst()
        assertEquals("${BuildConfig.API_ENDPOINT}/audio/podcast/sera-1.wav", m.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        assertEquals("01/03/2025", m.description.subtitle)
    }

    @Test
    fun anItemNotSeenPlaysItsUrlWithTheTitlesOfItsCategory() {
        val url = "${BuildConfig.API_ENDPOINT}/audio/classifiche/1-1.wav"
        // This id was never browsed, so the URL comes from the id itself and the titles from its
        // category.
        val m = source.metadata(MusicId(MusicType.PLAYLIST_AUDIO, url).toString()).blockingFirst()
        assertEquals(url, m.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        assertEquals("Playlist", m.description.title)
        assertEquals("Radio Monte Carlo", m.description.subtitle)
    }

    @Test
    fun aWebRadioNotSeenIsLookedUpAndAnUnknownOneFails() {
        val m = source.metadata(MusicId(MusicType.WEBRADIO_AUDIO, "dance").toString()).blockingFirst()
        assertEquals("Dance", m.description.title)
        assertEquals("${BuildConfig.API_ENDPOINT}/audio/webradio/dance.wav", m.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        // await lets the lookup finish; a slug the server does not know ends the stream with a
        // NullPointerException.
        source.metadata(MusicId(MusicType.WEBRADIO_AUDIO, "nessuna").toString()).test().await().assertError(NullPointerException::class.java)
        // An id that does not parse fails at once, so no await is needed.
        source.metadata("sconosciuto").test().assertError(IllegalArgumentException::class.java)
    }
}
