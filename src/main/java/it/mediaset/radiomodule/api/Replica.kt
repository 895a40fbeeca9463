/*
 * Describes one replayed broadcast and adapts it to Trasmissione: the day serves as description,
 * the Android stream URL becomes the music key, and share falls back to the constructor value.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

import it.mediaset.radiomodule.application.MusicId
import it.mediaset.radiomodule.application.MusicType

import java.io.Serializable

data class Replica(
    val file: String? = null,
    val giorno: String? = null,
    val streaming: Streaming? = null,
    val image: MultiresImage? = null,
    val share: Share? = null,
    @SerializedName("AnalyticsContext")
    val analyticsContext: AnalyticsContext? = null,
    override val tipoTrasmissione: String? = "Repliche",
    override val isRadioTrasmissione: Boolean = false
) : Serializable, Trasmissione {
    override var titoloTrasmissione: String? = null
    override var immagineTrasmissione: String? = null
    /**
     * Reads the set value if non-null, else the constructor share; setting null restores the
     * fallback.
     */
    override var shareTrasmissione: Share? = null
        get() = field ?: share
    override val streamingTrasmissione: Streaming?
        get() = streaming
    override val descrizioneTramissione: String?
        get() = giorno
    override val hasAds: Boolean
        get() = true
    /**
     * Null when streaming or its Android URL is missing.
     */
    override val musicId: MusicId?
        get() =
            streaming?.android
                ?.let { MusicId(MusicType.REPLICA_AUDIO, it) }
}
