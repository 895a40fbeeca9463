package it.mediaset.radiomodule.alarms

import it.mediaset.radiomodule.api.Radio

import org.joda.time.DateTimeConstants
import org.joda.time.LocalTime

import java.io.Serializable

/**
 * A wake-up alarm: every day whose enabledDays entry is set (0 = Monday) it plays radio at time.
 */
data class Alarm(
    val aid: Int,
    var time: LocalTime = LocalTime(7, 0),
    val enabledDays: BooleanArray = BooleanArray(DateTimeConstants.DAYS_PER_WEEK),
    var isEnabled: Boolean = true,
    var radio: Radio? = null
) : Serializable {
    fun isSveglia(): Boolean = radio != null
}
