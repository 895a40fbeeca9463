/*
 * Checks two JSON readers on replies shaped {"body":…}. SegmentParser.parseSegments yields the
 * body's "segments" strings, or nothing when the key is missing or not an array.
 * OptOutParser.isOptedOut reads body.status for the given key only: "opted_out" is true, while
 * "OPTED_IN" or a missing key is false.
 */
package krux.segments

import krux.optout.OptOutParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SegmentParserTest {

    @Test
    fun segmentsComeFromTheBodyOrAreEmpty() {
        val segments = SegmentParser.parseSegments(JSONObject("""{"body":{"segments":["s1","s2"]}}"""))
        assertEquals(listOf("s1", "s2"), (0 until segments.length()).map { segments.getString(it) })
        assertEquals(0, SegmentParser.parseSegments(JSONObject("""{"body":{}}""")).length())
        assertEquals(0, SegmentParser.parseSegments(JSONObject("""{"body":{"segments":"x"}}""")).length())
    }

    @Test
    fun optOutIsReadForTheGivenKeyOnly() {
        val body = JSONObject("""{"body":{"status":{"site":"opted_out","other":"OPTED_IN"}}}""")
        assertTrue(OptOutParser.isOptedOut(body, "site"))
        assertFalse(OptOutParser.isOptedOut(body, "other"))
        assertFalse(OptOutParser.isOptedOut(body, "missing"))
    }
}
