/*
 * Provides day-of-week helpers over daily schedules and Gson models for schedule and podcast
 * responses. Italian day names map to Joda day constants, which the list extensions use to pick a
 * day's schedule.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

//region Extensions

val GIORNI_TO_IDX: Map<String, Int> by lazy {
    mapOf(
        "lunedì"  to DateTimeConstants.MONDAY,
        "martedì" to DateTimeConstants.TUESDAY,
        "mercoledì" to DateTimeConstants.WEDNESDAY,
        "giovedì" to DateTimeConstants.THURSDAY,
        "venerdì" to DateTimeConstants.FRIDAY,
        "sabato" to DateTimeConstants.SATURDAY,
        "domenica" to DateTimeConstants.SUNDAY
    )
}

// An entry whose day name is unknown matches any day.
fun List<PalinsestoDelGiorno>.getPalinsestoByDay(day: Int): PalinsestoDelGiorno? {
    // Returns the first match in list order. Monday maps to DateTimeConstants.MONDAY (1), so day
    // must use Joda's 1–7 numbering.
    return this.firstOrNull {
        (GIORNI_TO_IDX[it.giorno] ?: day) == day
    }
}

fun List<PalinsestoDelGiorno>.containProgram(id: String): Boolean {
    return this.any {
        it.containProgram(id)
    }
}

fun DateTime.dayOfWeekFromMonday(): Int {
    // Shifts Joda's 1–7 numbering to 0–6 counted from Monday: Monday gives (1+6)%7 = 0, and Sunday
    // gives (7+6)%7 = 6.
    return (dayOfWeek().get() + 6) % 7
}

/**
 * Returns null when no entry is for today or when none of today's programs is on now.
 */
fun List<PalinsestoDelGiorno>.currentProgram() : Programma? {
    val giorno = this.firstOrNull { it.isToday() }
    return giorno?.programmi?.firstOrNull { it.isNow() }
}

//endregion

//region Response

class ProgrammaCreditoList(val programmiList: List<Programma>)


data class PalinsenstoListResponse(val palinsesto: List<PalinsestoDelGiorno>?,
                                   @SerializedName("AnalyticsContext")
                                   val analyticsContext: AnalyticsContext?)

data class PodcastAudioListResponse(val podcast_audio: List<Podcast>?,
                                    @SerializedName("AnalyticsContext")
                                    val analyticsContext: AnalyticsContext?)



//endregion
