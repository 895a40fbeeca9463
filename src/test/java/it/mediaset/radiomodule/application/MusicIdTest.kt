/*
 * Checks the media id codec and the model helpers around it. A MusicId prints as its type and
 * value and parses back. Its type decides whether it counts as a radio. A programme ending at
 * 00:00 ends at the day's end. The Gson from buildGson round-trips LocalTime and a week's
 * schedule.
 */
package it.mediaset.radiomodule.application

import com.google.gson.reflect.TypeToken

import it.mediaset.radiomodule.api.PalinsestoDelGiorno
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.api.buildGson

import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MusicIdTest {
    @Test
    fun mediaIdRoundTrips() {
        // An ONAIR id built without a value prints the same as one whose value is "_".
        assertEquals(MusicId(MusicType.ONAIR, "_").toString(), MusicId(MusicType.ONAIR).toString())
        assertEquals(MusicId(MusicType.ONAIR), Radio("Diretta", null, "https://x/live.wav", null).musicId)
        // The value may hold colons and slashes and still parses back whole.
        val replica = MusicId(MusicType.REPLICA_AUDIO, "https://www.station.example:443/audio/a:b/c.wav")
        assertEquals(replica, MusicId.from(replica.toString()))
        MusicType.values().forEach { assertEquals(MusicId(it, "x/y"), MusicId.from(MusicId(it, "x/y").toString())) }
        assertNull(MusicId.from(null))
        // An unknown type name, or a text with no value part, parses to null instead of throwing.
        assertNull(MusicId.from("NOPE/x"))
        assertNull(MusicId.from("ONAIR"))
    }

    @Test
    fun radioTypesArePausedAsRadios() {
        assertTrue(MusicId(MusicType.ONAIR).isRadio() && MusicId(MusicType.ONAIR).isOnAir)
        assertTrue(MusicId(MusicType.WEBRADIO_AUDIO, "lounge").isRadio() && MusicId(MusicType.WEBRADIO_AUDIO, "lounge").isWebRadio)
        listOf(MusicType.REPLICA_AUDIO, MusicType.PODCAST_AUDIO, MusicType.PLAYLIST_AUDIO).forEach { assertFalse(MusicId(it, "u").isRadio()) }
    }

    @Test
    fun programmeTimesAndStoredObjects() {
        // An end of 00:00 means the end of the day: four hours after 20:00, printed as 24:00 with
        // the kk pattern.
        val late = Programma(ora_inizio = "20:00", ora_fine = "00:00")
        assertEquals(late.beginTime.plusHours(4), late.endTime)
        assertEquals("24:00", late.endTime.toString("kk:mm"))
        // isNow holds from 20:00 to the day's end, so the expected value follows the real clock.
        assertEquals(LocalTime.now().hourOfDay >= 20, late.isNow())

        val gson = buildGson()
        assertEquals(LocalTime(7, 30), gson.fromJson(gson.toJson(LocalTime(7, 30)), LocalTime::class.java))
        val week = listOf(PalinsestoDelGiorno("lunedì", listOf(late)))
        // The TypeToken keeps the list's element type, which a class literal would lose to
        // erasure.
        val type = object : TypeToken<List<PalinsestoDelGiorno>>() {}.type
        assertEquals(week, gson.fromJson<List<PalinsestoDelGiorno>>(gson.toJson(week, type), type))
    }
}
