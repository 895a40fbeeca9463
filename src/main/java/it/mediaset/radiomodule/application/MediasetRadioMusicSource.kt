/*
 * Caches API responses as media metadata and browse lists, and answers the media service's lookups
 * from those caches or through the API controller. Each manageResponse overload fills items,
 * children or both. children and metadata return a cached value when there is one; otherwise they
 * fetch, pass the result through the same handlers and read it back from the cache. The caches are
 * concurrent maps and onAir is volatile, because they are written inside the observables' map
 * steps and read by callers.
 */
package it.mediaset.radiomodule.application

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

import io.reactivex.Observable

import it.mediaset.radiomodule.api.MediasetRadioAPIController
import it.mediaset.radiomodule.api.OnAirResponse
import it.mediaset.radiomodule.api.PlaylistResponse
import it.mediaset.radiomodule.api.PlaylistsResponse
import it.mediaset.radiomodule.api.PodcastAudioListResponse
import it.mediaset.radiomodule.api.PodcastAudioResponse
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.ProgrammaReplica
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.ReplicaResponse
import it.mediaset.radiomodule.api.ReplicheListResponse
import it.mediaset.radiomodule.api.Trasmissione
import it.mediaset.radiomodule.api.WebRadioListResponse

import java.util.concurrent.ConcurrentHashMap

/**
 * What the player plays and browses. Playable items are kept by media id (MusicId.toString()) as
 * metadata holding the stream URL under METADATA_KEY_MEDIA_URI. The browse tree is ROOT, then one
 * category per label, then podcasts, programmes and charts ("<category>/<id>"), then their items.
 */
class MediasetRadioMusicSource(
        private val app: RadioApplication,
        private val apiController: MediasetRadioAPIController,
        private val onAirTitle: String,
        private val radioName: String,
        private val onAirLabel: String,
        private val webRadioLabel: String,
        private val podcastLabel: String,
        private val replicheLabel: String,
        private val playlistLabel: String) {

    /**
     * Maps a media id to playable metadata; filled by add and read by metadata and playables.
     */
    private val items = ConcurrentHashMap<String, MediaMetadataCompat>()
    /**
     * Maps a browse id such as "podcast" or "podcast/<slug>" to its children; a stored list is
     * served as it is and never refreshed here.
     */
    private val children = ConcurrentHashMap<String, List<MediaBrowserCompat.MediaItem>>()
    /**
     * Latest on-air data, set by the init response or by the first on-air fetch and reused after
     * that.
     */
    @Volatile private var onAir: OnAirResponse? = null

    fun manageResponse(init: MediasetRadioAPIController.Init) {
        onAir = init.onAir
    }

    fun manageResponse(resp: PodcastAudioListResponse) {
        // Only the browsable podcast folders are stored; their episodes are loaded when a folder
        // is opened.
        children[PODCAST] = resp.podcast_audio.orEmpty().map { browsable("$PODCAST/${it.slug}", it.titolo, it.image?.get(null)) }
    }

    fun manageResponse(resp: PodcastAudioResponse) {
        managePodcasts(resp.podcast_audio)
    }

    fun manageResponse(resp: ReplicheListResponse) {
        // The list may come under either key; repliche is preferred.
        val programmi = resp.repliche ?: resp.replica
        // Stores the folders and also adds every episode as a playable item right away.
        children[REPLICHE] = programmi.orEmpty().map { browsable("$REPLICHE/${it.slug}", it.titolo, it.immagine) }
        manageRepliche(programmi)
    }

    fun manageResponse(resp: PlaylistsResponse) {
        children[PLAYLIST] = resp.classifiche.orEmpty().map { browsable("$PLAYLIST/${it.id_classifica}", it.titolo, it.cover) }
    }

    fun manageResponse(resp: PlaylistResponse) {
        // Adds the songs to items but leaves children to the caller, which builds the chart's list
        // with playables.
        resp.classifica?.brani?.forEach { add(it, playlistLabel) }
    }

    fun manageRepliche(rl: List<ProgrammaReplica>?) {
        rl?.forEach { manageReplica(it) }
    }

    fun manageRadio(radio: Radio?) {
        if (radio != null) add(radio, webRadioLabel)
    }

    fun manageReplica(replica: ProgrammaReplica?) {
        // Episode title and image fall back to the programme's, so an untitled episode shows the
        // programme name.
        replica?.trasmissioni?.forEach { add(it, replicheLabel, it.titoloTrasmissione ?: replica.titolo, it.immagineTrasmissione ?: replica.immagine) }
    }

    fun managePodcasts(podcasts: List<PodcastAudioStreaming>?) {
        // An assigned title wins over titolo.
        podcasts?.forEach { add(it, podcastLabel, it.titoloTrasmissione ?: it.titolo) }
    }

    fun manageReplicheAudio(repliche: List<Replica>?) {
        repliche?.forEach { add(it, replicheLabel) }
    }

    fun manageResponse(resp: ReplicaResponse) {
        manageRepliche(resp.replica)
        // Both keys are read, so a response carrying either one or both adds all their episodes.
        manageRepliche(resp.repliche)
    }

    fun manageResponse(resp: WebRadioListResponse) {
        // Channels come first, then music stars; a null webradios gives an empty category.
        val radios = resp.webradios?.webradioChannel.orEmpty() + resp.webradios?.musicStar.orEmpty()
        radios.forEach { manageRadio(it) }
        // Runs after every radio is in items, because playables skips ids that have not been added
        // yet.
        playables(WEBRADIO, radios)
    }

    /**
     * The metadata of a media id. On air is built from the latest on-air data and the programme on
     * now; a web radio not seen yet is looked up in the web radio list; other ids hold their URL,
     * so an item not seen yet plays with the titles of its category.
     */
    fun metadata(mediaId: String): Observable<MediaMetadataCompat> {
        // Example: "PODCAST_AUDIO/abc" parses to type PODCAST_AUDIO with id "abc"; an id with no
        // slash or with an unknown type fails the observable.
        val musicId = MusicId.from(mediaId) ?: return Observable.error(IllegalArgumentException(mediaId))
        return when (musicId.type) {
            // Cached on-air data is reused; otherwise it is fetched and cached before mapping, so
            // later calls skip the request.
            MusicType.ONAIR -> (onAir?.let { Observable.just(it) } ?: apiController.api.onAir(apiController.api_app).doOnNext { onAir = it })
                    .map { onAirItem(it) }
            // A web radio missing from the cache makes the whole list reload, and the radio is
            // then read from items.
            MusicType.WEBRADIO_AUDIO -> items[mediaId]?.let { Observable.just(it) }
                    ?: apiController.webradioList().map { manageResponse(it); items[mediaId]!! }
            else -> Observable.just(items[mediaId] ?: item(musicId, musicId.id, labelOf(musicId.type), null, null, null))
        }
    }

    /** The children of a browse id, fetched through the controller when not loaded yet. */
    fun children(parentId: String): Observable<List<MediaBrowserCompat.MediaItem>> {
        // Any cached list wins, including lists built earlier by playables.
        children[parentId]?.let { return Observable.just(it) }
        // Example: "podcast/abc" gives category "podcast" and id "abc"; "podcast" alone gives an
        // empty id, which means the category's folder list.
        val id = parentId.substringAfter('/', "")
        return when (parentId.substringBefore('/')) {
            // The root list is rebuilt on every call and never cached.
            ROOT -> Observable.just(listOf(browsable(ONAIR, onAirLabel, null), browsable(WEBRADIO, webRadioLabel, null),
                    browsable(PODCAST, podcastLabel, null), browsable(REPLICHE, replicheLabel, null), browsable(PLAYLIST, playlistLabel, null)))
            // On air is a single playable item that is not stored in children, so each browse
            // reflects the current programme.
            ONAIR -> metadata(MusicId(MusicType.ONAIR).toString()).map { listOf(playable(it)) }
            WEBRADIO -> apiController.webradioList().map { manageResponse(it); children[WEBRADIO]!! }
            // With no id the folders are loaded; with an id, that podcast's episodes are loaded,
            // added and listed.
            PODCAST -> if (id.isEmpty()) apiController.podcastList().map { manageResponse(it); children[PODCAST]!! }
                else apiController.podcastAudioList(id).map { manageResponse(it); playables(parentId, it.podcast_audio) }
            // A programme's episodes are taken from the first programme in the response.
            REPLICHE -> if (id.isEmpty()) apiController.replicheList().map { manageResponse(it); children[REPLICHE]!! }
                else apiController.replicheAudioList(id).map { manageResponse(it); playables(parentId, (it.replica ?: it.repliche)?.firstOrNull()?.trasmissioni) }
            PLAYLIST -> if (id.isEmpty()) apiController.playlistList().map { manageResponse(it); children[PLAYLIST]!! }
                else apiController.playlistAudioList(id).map { manageResponse(it); playables(parentId, it.classifica?.brani) }
            else -> Observable.just(emptyList())
        }
    }

    private fun onAirItem(onAir: OnAirResponse): MediaMetadataCompat {
        // Starts from a radio holding the on-air title and the station name, merges in the first
        // on-air entry, then the programme on now when it is known.
        var radio = Radio(onAirTitle, radioName, null, null).merge(onAir.onair.firstOrNull())
        app.observableCurrentProgramma.value?.let { radio = radio.merge(it) }
        // The stream URL comes from the merged radio, so a missing streaming gives a null URI.
        return item(MusicId(MusicType.ONAIR), radio.streaming?.android, onAirLabel, radio.titoloTrasmissione, radio.descrizioneTramissione, radio.immagineTrasmissione)
    }

    /**
     * Exhaustive over MusicType, so a new type does not compile until it is given a label.
     */
    private fun labelOf(type: MusicType) = when (type) {
        MusicType.ONAIR -> onAirLabel
        MusicType.WEBRADIO_AUDIO -> webRadioLabel
        MusicType.REPLICA_AUDIO -> replicheLabel
        MusicType.PODCAST_AUDIO -> podcastLabel
        MusicType.PLAYLIST_AUDIO -> playlistLabel
    }

    private fun add(t: Trasmissione, label: String, title: String? = t.titoloTrasmissione, image: String? = t.immagineTrasmissione) {
        // Items without a music id are skipped without an error.
        val musicId = t.musicId ?: return
        // The same id added again replaces the earlier metadata.
        items[musicId.toString()] = item(musicId, t.streamingTrasmissione?.android, label, title, t.descrizioneTramissione, image)
    }

    /** A title or subtitle left out falls back to the category label and the station's name. */
    private fun item(musicId: MusicId, url: String?, label: String, title: String?, subtitle: String?, image: String?) =
            MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, musicId.toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, if (title.isNullOrEmpty()) label else title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, if (subtitle.isNullOrEmpty()) radioName else subtitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, label)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, radioName)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image)
                    .build()

    /**
     * Lists only items already added; the result is also stored under parentId, so the next call
     * is served from the cache.
     */
    private fun playables(parentId: String, list: List<Trasmissione>?) =
            list.orEmpty().mapNotNull { t -> t.musicId?.let { items[it.toString()] }?.let { playable(it) } }.also { children[parentId] = it }

    private fun playable(m: MediaMetadataCompat) = MediaBrowserCompat.MediaItem(m.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)

    /**
     * Browse entries carry only an id, a title and an icon, with no stream URL.
     */
    private fun browsable(id: String, title: String?, image: String?) = MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(id).setTitle(title).setIconUri(image?.let { android.net.Uri.parse(it) }).build(),
            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)

    /**
     * Browse ids; ROOT is also the root the playback service hands to every browser.
     */
    companion object {
        const val ROOT = "root"
        const val ONAIR = "diretta"
        const val WEBRADIO = "webradio"
        const val PODCAST = "podcast"
        const val REPLICHE = "repliche"
        const val PLAYLIST = "playlist"
    }
}
