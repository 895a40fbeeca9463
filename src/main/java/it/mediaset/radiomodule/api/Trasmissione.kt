/*
 * The shared view of every playable item, so the music source can build media metadata the same
 * way for each kind.
 */
package it.mediaset.radiomodule.api

import it.mediaset.radiomodule.application.MusicId

import java.io.Serializable

/**
 * A playable item: a radio, a replica, a podcast episode or a chart song.
 */
interface Trasmissione {
    val tipoTrasmissione: String?
    val isRadioTrasmissione: Boolean
    var shareTrasmissione: Share?
    var titoloTrasmissione: String?
    val descrizioneTramissione: String?
    val streamingTrasmissione: Streaming?
    var immagineTrasmissione: String?
    val hasAds: Boolean
    /**
     * Null when the item has no stream id; such items are left out of the player's catalogue.
     */
    val musicId: MusicId?
}

data class Share(val titolo: String? = null, val descrizione: String? = null, val url: String? = null) : Serializable

data class Streaming(val android: String? = null, val vod: String? = null) : Serializable

data class Immagine(val android: String? = null) : Serializable
