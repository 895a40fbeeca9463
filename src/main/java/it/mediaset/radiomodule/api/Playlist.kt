/*
 * Chart models: the chart list, one chart's songs, and each song as a playable Trasmissione.
 * PlaylistBrano fills the Trasmissione fields from its own data, and assigning a title or image
 * overrides them.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

import it.mediaset.radiomodule.application.MusicId
import it.mediaset.radiomodule.application.MusicType

import java.io.Serializable

data class PlaylistsResponse(val classifiche: List<PlaylistItem>?,
                             @SerializedName("AnalyticsContext")
                             val analyticsContext: AnalyticsContext?)

data class PlaylistItem(
    val id_classifica: String? = null,
    val titolo: String? = null,
    val image: MultiresImage? = null,
    val cover: String? = null
) : Serializable

data class PlaylistResponse(val classifica: Playlist?,
                            @SerializedName("AnalyticsContext")
                            val analyticsContext: AnalyticsContext?)

data class Playlist(val brani: List<PlaylistBrano>? = null, val share: Share? = null)

/**
 * A chart song; like a replica, its Android stream URL is its id.
 */
data class PlaylistBrano(
    val titolo: String? = null,
    val artista: String? = null,
    val immagine: String? = null,
    val store_google_play: String? = null,
    val streaming: Streaming? = null,
    override val tipoTrasmissione: String? = "Playlist",
    override val isRadioTrasmissione: Boolean = false
) : Serializable, Trasmissione {
    override var shareTrasmissione: Share? = null
    /**
     * An assigned value overrides the title; while it is null, the getter falls back to titolo.
     */
    override var titoloTrasmissione: String? = null
        get() = field ?: titolo
    override val descrizioneTramissione: String?
        get() = artista
    override val streamingTrasmissione: Streaming?
        get() = streaming
    /**
     * Same fallback as the title: an assigned image wins, otherwise immagine is used.
     */
    override var immagineTrasmissione: String? = null
        get() = field ?: immagine
    override val hasAds: Boolean
        get() = true
    /**
     * Example: android "u" gives the media id PLAYLIST_AUDIO/u. With no Android stream this is
     * null, and the music source's add skips the song.
     */
    override val musicId: MusicId?
        get() = streaming?.android?.let { MusicId(MusicType.PLAYLIST_AUDIO, it) }
}
