/*
 * Podcast, replica programme and web radio list models. PodcastAudioStreaming is the playable
 * episode. Its fields feed the Trasmissione view that the music source reads, with the episode
 * date shown as its description.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

import it.mediaset.radiomodule.application.MusicId
import it.mediaset.radiomodule.application.MusicType

import java.io.Serializable

data class Podcast(
    val slug: String? = null,
    val titolo: String? = null,
    val descrizione: String? = null,
    val image: MultiresImage? = null
)

/**
 * The episodes of one podcast.
 */
data class PodcastAudioResponse(val podcast_audio: List<PodcastAudioStreaming>?,
                                @SerializedName("AnalyticsContext")
                                val analyticsContext: AnalyticsContext?)

/**
 * A podcast episode; like a replica, its Android stream URL is its id.
 */
data class PodcastAudioStreaming(
    val titolo: String? = null,
    val data: String? = null,
    val streaming: Streaming? = null,
    val share: Share? = null,
    override val tipoTrasmissione: String? = "Podcast",
    override val isRadioTrasmissione: Boolean = false
) : Serializable, Trasmissione {
    var podcastName: String? = null
    /**
     * An assigned share wins; while it is null, the getter returns the episode's own share.
     */
    override var shareTrasmissione: Share? = null
        get() = field ?: share
    /**
     * No fallback: this is null until assigned, so the music source passes titolo itself when
     * adding an episode.
     */
    override var titoloTrasmissione: String? = null
    override var immagineTrasmissione: String? = null
    override val streamingTrasmissione: Streaming?
        get() = streaming
    /**
     * The episode date serves as the description, which becomes the subtitle of the player item.
     */
    override val descrizioneTramissione: String?
        get() = data
    override val hasAds: Boolean
        get() = true
    /**
     * Example: android "u" gives PODCAST_AUDIO/u; no Android stream gives null.
     */
    override val musicId: MusicId?
        get() = streaming?.android?.let { MusicId(MusicType.PODCAST_AUDIO, it) }
}

/**
 * trasmissioni holds the playable episodes; immagine is the fallback image the music source gives
 * to episodes that have none.
 */
data class ProgrammaReplica(
    val slug: String? = null,
    val titolo: String? = null,
    val descrizione: String? = null,
    val image: MultiresImage? = null,
    val immagine: String? = null,
    val share: Share? = null,
    val trasmissioni: List<Replica>? = null
) : Serializable

data class WebRadioListResponse(val webradios: WebRadios?,
                                @SerializedName("AnalyticsContext")
                                val analyticsContext: AnalyticsContext?)

/**
 * Two lists of radios, which the music source merges into one web radio category, channels first.
 */
data class WebRadios(val webradioChannel: List<Radio>? = null, val musicStar: List<Radio>? = null)

data class NotificationPreferenceResponse(val custom: String?)

class NotificationCreateResponse
