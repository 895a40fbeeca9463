/*
 * Models a radio channel read from JSON and exposes it through Trasmissione, mapping its title,
 * description, Android stream and Android image onto the shared accessors. The secondary
 * constructor builds the on-air variant, and both merge methods go through it, so their results
 * always have type "OnAir".
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

import it.mediaset.radiomodule.application.MusicId
import it.mediaset.radiomodule.application.MusicType

import java.io.Serializable

data class Radio(
    val share: Share? = null,
    val descrizione: String? = null,
    val titolo: String? = null,
    val streaming: Streaming? = null,
    val immagine: Immagine? = null,
    val slug: String? = null,
    @SerializedName("AnalyticsContext")
    val analyticsContext: AnalyticsContext? = null,
    override val tipoTrasmissione: String? = "WebRadio",
    override val isRadioTrasmissione: Boolean = true
) : Serializable, Trasmissione {
    /**
     * Copied from share once at construction; merge results pass no share, so theirs starts null.
     */
    override var shareTrasmissione: Share? = share
    // The stored value is kept on set, but reads always come from the radio's own fields
    override var titoloTrasmissione: String? = null
        get() = titolo
    override val descrizioneTramissione: String?
        get() = descrizione
    override val streamingTrasmissione: Streaming?
        get() = streaming
    /**
     * As with the title, a set value is stored but reads return the Android URL of immagine.
     */
    override var immagineTrasmissione: String? = null
        get() = immagine?.android
    override val hasAds: Boolean
        get() = true

    /**
     * Leaves share, slug and analyticsContext null and isRadioTrasmissione true.
     */
    constructor(titolo: String?, descrizione: String?, url: String?, immagine: String?)
            : this(streaming = Streaming(android = url),
        descrizione = descrizione,
        titolo = titolo,
        immagine = Immagine(android = immagine),
        tipoTrasmissione = "OnAir")

    override val musicId: MusicId?
        get() = when {
            // A web radio without a slug falls through to null, as does any other type, including
            // null.
            tipoTrasmissione == "WebRadio" && slug != null -> MusicId(MusicType.WEBRADIO_AUDIO, slug)
            // Every on-air radio gets the same key, MusicId(ONAIR, "_").
            tipoTrasmissione == "OnAir" -> MusicId(MusicType.ONAIR, "_")
            else -> null
        }

    /**
     * Keeps title, description and Android image but takes the stream from onAir; a null onAir
     * gives a null stream URL.
     */
    fun merge(onAir: OnAir?): Radio {
        return Radio(
            titolo = titolo,
            descrizione = descrizione,
            url = onAir?.stream_android,
            immagine = immagine?.android,
        )
    }

    /**
     * Missing program or host gives a null title and empty description; the Android stream is
     * kept.
     */
    fun merge(currentProgram: Programma?): Radio {
        return Radio(
            titolo = currentProgram?.nome_programma,
            descrizione = currentProgram?.conduttori?.getOrNull(0)?.nome_conduttore?:"",
            url = streaming?.android,
            immagine = currentProgram?.image?.get(null),
        )
    }
}
