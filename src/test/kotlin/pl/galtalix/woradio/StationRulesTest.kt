/*
 * Checks the Polish station filter. Station JSON is built from a template and run through
 * parsePolishStations, and only the kept ids, stream URL or HLS flag of the result are compared.
 * StationRules is also called directly for country codes and playable URLs.
 */
package pl.galtalix.woradio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pl.galtalix.woradio.data.RadioRepository.Companion.parsePolishStations
import pl.galtalix.woradio.model.StationRules

class StationRulesTest {
    /**
     * Builds one station as text. The check, url and extra values are spliced in raw, so callers
     * can pass numbers, booleans, quoted strings or null, and extra needs its own leading comma.
     */
    private fun station(id: String, check: String = "1", url: String = "\"https://s.example/$id\"", extra: String = "") =
        """{"stationuuid":"$id","name":"Radio $id","url":$url,"countrycode":"PL","state":"R","votes":1,"lastcheckok":$check$extra}"""

    /**
     * Returns the ids in the order the parser outputs them, so each assertEquals checks ordering
     * as well as which entries were kept.
     */
    private fun ids(vararg stations: String) = parsePolishStations("[${stations.joinToString(",")}]").map { it.id }

    @Test
    fun countryAndUrlRules() {
        assertEquals(true, StationRules.isPolishCountryCode("PL"))
        assertEquals(false, StationRules.isPolishCountryCode("DE"))
        assertEquals(false, StationRules.isPolishCountryCode(""))
        assertEquals("https://s.example/a", StationRules.playableUrl(" https://s.example/a "))
        assertEquals("http://s.example/a", StationRules.playableUrl("http://s.example/a"))
        assertNull(StationRules.playableUrl("rtsp://s.example/a"))
        assertNull(StationRules.playableUrl("https:///a"))
        assertNull(StationRules.playableUrl("not a url"))
        assertEquals(emptyList<String>(), ids(station("de").replace("\"PL\"", "\"DE\"")))
    }

    @Test
    fun checkValuesInEveryFormAndAMissingOneCountsAsOnline() {
        val online = listOf("1", "true", "\"1\"", "\"TRUE\"", "null")
        val offline = listOf("0", "false", "\"0\"", "\"no\"")
        assertEquals(online.indices.map { "on$it" }, ids(*online.mapIndexed { i, check -> station("on$i", check) }.toTypedArray()))
        assertEquals(emptyList<String>(), ids(*offline.mapIndexed { i, check -> station("off$i", check) }.toTypedArray()))
        // The replace only matches because the default check is 1, and it removes the field
        // entirely rather than setting it.
        assertEquals(listOf("missing"), ids(station("missing").replace(",\"lastcheckok\":1", "")))
    }

    @Test
    fun theResolvedUrlWinsAndAnUnplayableEntryClaimsNoId() {
        val resolved = parsePolishStations("[${station("a", extra = ",\"url_resolved\":\"https://r.example/a\"")}]").single()
        assertEquals("https://r.example/a", resolved.streamUrl)
        // The ftp entry is dropped before it can claim id a, so the later playable entry with the
        // same id is kept.
        assertEquals(listOf("a"), ids(station("a", url = "\"ftp://s.example/a\""), station("a")))
        assertEquals(listOf("a"), ids(station("a"), station("a").replace("Radio a", "Other")))
        assertEquals(emptyList<String>(), ids(station(" ")))
    }

    @Test
    fun nameAndRegionKeepTheMostVotedAndHlsIsRead() {
        val few = station("few").replace("Radio few", "Radio X").replace("\"votes\":1", "\"votes\":3")
        val many = station("many").replace("Radio many", " radio x ").replace("\"votes\":1", "\"votes\":9")
        val otherRegion = station("other").replace("Radio other", "Radio X").replace("\"R\"", "\"Q\"")
        // Few and many share a name once case and outer spaces are ignored, and they share a
        // region, so only the 9-vote entry stays. The same name in region Q is kept apart.
        assertEquals(listOf("many", "other"), ids(few, many, otherRegion))
        val hls = parsePolishStations("[${station("n", extra = ",\"hls\":1")},${station("t", extra = ",\"hls\":\"true\"")},${station("f", extra = ",\"hls\":0")}]")
        assertEquals(mapOf("n" to true, "t" to true, "f" to false), hls.associate { it.id to it.isHls })
    }
}
