/*
 * Schedule models: a day's programme list, programmes with their on-air hours, programme detail,
 * and the on-air data with its latest songs. Times are kept as strings and turned into a DateTime
 * on today's date on every read, so each call reflects the current day.
 */
package it.mediaset.radiomodule.api

import org.joda.time.DateTime
import org.joda.time.LocalTime

import java.io.Serializable

data class PalinsestoDelGiorno(val giorno: String? = null, val programmi: List<Programma>? = null) {
    /**
     * giorno is mapped through GIORNI_TO_IDX and compared with Joda's dayOfWeek, where Monday is 1
     * and Sunday is 7; a giorno missing from the map gives null and never matches.
     */
    fun isToday(): Boolean = GIORNI_TO_IDX[giorno] == DateTime.now().dayOfWeek

    /**
     * False both when programmi is null and when no programme has the id.
     */
    fun containProgram(id: String): Boolean = programmi?.any { it.id_programma == id } == true
}

data class Conduttore(val nome_conduttore: String? = null) : Serializable

/**
 * ora_inizio and ora_fine are "HH:mm" times of day; an end not after the start ("00:00") is the
 * next midnight.
 */
data class Programma(
    val id_programma: String? = null,
    val nome_programma: String? = null,
    val conduttori: List<Conduttore>? = null,
    val image: MultiresImage? = null,
    val image_app: MultiresImage? = null,
    val tv: String? = null,
    val share: Share? = null,
    val ora_inizio: String? = null,
    val ora_fine: String? = null
) : Serializable {
    val beginTime: DateTime
        get() = LocalTime.parse(ora_inizio ?: "00:00").toDateTimeToday()
    /**
     * Example: 22:00 to 01:00 gives an end at 01:00 tomorrow; 09:00 to 11:00 stays today.
     */
    val endTime: DateTime
        get() = LocalTime.parse(ora_fine ?: "00:00").toDateTimeToday().let { if (it.isAfter(beginTime)) it else it.plusDays(1) }

    /**
     * Half-open interval: true at the start minute, false from the end minute on.
     */
    fun isNow(): Boolean = DateTime.now().let { !it.isBefore(beginTime) && it.isBefore(endTime) }
}

data class DettaglioProgramma(
    val id: String? = null,
    val nome_programma: String? = null,
    val descrizione: String? = null,
    val image: MultiresImage? = null,
    val hasPodcast: Boolean? = null,
    val hasReplica: Boolean? = null,
    val share: Share? = null
)

data class OnAir(val stream_android: String? = null, val latest_songs: List<Song>? = null)

/**
 * key() is the id of the song's alerts on the backend ("artista - brano").
 */
data class Song(
    val brano: String? = null,
    val artista: String? = null,
    val album: String? = null,
    val anno: String? = null,
    val copertina: String? = null,
    val posizione: Int? = null
) {
    /**
     * Example: artista "A" and brano "B" give "A - B"; either one null or empty gives no key.
     */
    fun key(): String? = if (brano.isNullOrEmpty() || artista.isNullOrEmpty()) null else "$artista - $brano"
}
