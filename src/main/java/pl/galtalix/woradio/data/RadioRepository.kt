/*
 * Keeps the app's saved preferences and its local list of Polish radio stations. Favourites,
 * recent plays, dark mode and the timer deadline are read and written directly in shared
 * preferences. The station list is fetched from the first directory mirror that returns usable
 * JSON, parsed and filtered, and saved to a file with a fetch timestamp. That timestamp decides
 * whether a refresh is due, and the saved file is parsed again when the list is read offline.
 */
package pl.galtalix.woradio.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import pl.galtalix.woradio.model.Station
import pl.galtalix.woradio.model.StationRules

class RadioRepository(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val cacheFile = File(app.filesDir, "polish_stations.json")

    /**
     * The stored set is copied with toSet, so callers never hold the set that preferences
     * returned.
     */
    fun favoriteIds(): Set<String> = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toSet()

    fun toggleFavorite(id: String): Set<String> {
        val updated = favoriteIds().toMutableSet()
        // add returns false when the id is already present, so one call toggles membership: it
        // adds a new id and removes an existing one.
        if (!updated.add(id)) updated.remove(id)
        preferences.edit().putStringSet(KEY_FAVORITES, updated).apply()
        return updated
    }

    fun recentIds(): List<String> = preferences.getString(KEY_RECENTS, "").orEmpty()
        .split(',')
        .filter { it.isNotBlank() }

    fun rememberPlayed(id: String): List<String> {
        // Moves the id to the front, drops its older entry and keeps at most 30. For example,
        // stored "a,b,c" and playing b gives "b,a,c".
        val recents = (listOf(id) + recentIds().filterNot { it == id }).take(30)
        preferences.edit().putString(KEY_RECENTS, recents.joinToString(",")).apply()
        return recents
    }

    fun darkMode(): Boolean = preferences.getBoolean(KEY_DARK_MODE, false)
    fun setDarkMode(enabled: Boolean) { preferences.edit().putBoolean(KEY_DARK_MODE, enabled).apply() }

    /**
     * Returns 0 when no deadline has been stored.
     */
    fun timerDeadline(): Long = preferences.getLong(KEY_TIMER_DEADLINE, 0L)

    fun needsRefresh(): Boolean {
        val fetchedAt = preferences.getLong(KEY_FETCHED_AT, 0L)
        // With no stored fetch time the value is 0, so the first check always asks for a refresh.
        // The limit is 12 hours, or 43,200,000 ms.
        return System.currentTimeMillis() - fetchedAt > CACHE_MAX_AGE_MS
    }

    suspend fun cachedStations(): List<Station> = withContext(Dispatchers.IO) {
        if (!cacheFile.isFile) return@withContext emptyList()
        // A missing file and a file that fails to parse both give an empty list.
        runCatching { parsePolishStations(cacheFile.readText(Charsets.UTF_8)) }.getOrDefault(emptyList())
    }

    suspend fun refreshStations(): List<Station> = withContext(Dispatchers.IO) {
        // Any exception from one host, including an empty parse result, is kept and the next host
        // is tried. Only the last failure is attached when every host fails.
        var lastFailure: Exception? = null
        // Try each directory mirror in turn; the first usable answer wins.
        for (host in DIRECTORY_HOSTS) {
            try {
                val query = "https://$host/json/stations/bycountrycodeexact/PL?hidebroken=true&order=votes&reverse=true&limit=700"
                val json = readBoundedJson(query)
                val stations = parsePolishStations(json)
                if (stations.isEmpty()) throw IOException("Katalog nie zawiera poprawnych stacji PL")
                // Write to a temporary file first so a failed write never leaves a broken cache.
                val temporary = File(app.filesDir, "polish_stations.json.tmp")
                temporary.writeText(json, Charsets.UTF_8)
                // If the rename fails, the file is copied over the cache and the temporary file is
                // removed.
                if (!temporary.renameTo(cacheFile)) {
                    temporary.copyTo(cacheFile, overwrite = true)
                    temporary.delete()
                }
                // The timestamp is written only after the cache file is in place, so a failed
                // refresh leaves needsRefresh true.
                preferences.edit().putLong(KEY_FETCHED_AT, System.currentTimeMillis()).apply()
                return@withContext stations
            } catch (exception: Exception) {
                lastFailure = exception
            }
        }
        throw IOException("Nie można pobrać listy polskich stacji", lastFailure)
    }

    private fun readBoundedJson(address: String): String {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000
            readTimeout = 12000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "WO-Radio-Android/0.1 (private; no tracking)")
        }
        try {
            // Any status outside 2xx fails this host. The finally block still disconnects.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            val output = ByteArrayOutputStream()
            // The size check runs before each write, so the buffer never holds more than 3,000,000
            // bytes.
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // Refuse responses larger than about 3 MB.
                    if (output.size() + read > 3_000_000) throw IOException("Za duża odpowiedź API")
                    output.write(buffer, 0, read)
                }
            }
            return output.toString("UTF-8")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val PREFS = "wo_radio_preferences"
        const val KEY_TIMER_DEADLINE = "timer_deadline"
        private const val KEY_FAVORITES = "favorite_station_ids"
        private const val KEY_RECENTS = "recent_station_ids"
        private const val KEY_DARK_MODE = "dark_mode"
        private const val KEY_FETCHED_AT = "directory_fetched_at"
        private const val CACHE_MAX_AGE_MS = 12L * 60 * 60 * 1000
        private val DIRECTORY_HOSTS = listOf("de1.api.radio-browser.info", "nl1.api.radio-browser.info", "at1.api.radio-browser.info")

        /**
         * Rejects non-PL codes, offline checks, unplayable URLs, blank ids or names, and repeated
         * ids. The rest are sorted by votes descending, with ties broken by name. distinctBy keeps
         * the first station per name and region, which is the most voted, and the result is capped
         * at 700.
         */
        fun parsePolishStations(json: String): List<Station> {
            val array = JSONArray(json)
            val parsed = mutableListOf<Station>()
            val seen = HashSet<String>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                if (!StationRules.isPolishCountryCode(item.optString("countrycode"))) continue
                // A missing or unknown check value counts as online.
                val lastCheck = when (val value = item.opt("lastcheckok")) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> value == "1" || value.equals("true", ignoreCase = true)
                    else -> true
                }
                if (!lastCheck) continue
                val id = item.optString("stationuuid").trim()
                val name = item.optString("name").trim().take(90)
                val rawUrl = item.optString("url_resolved").ifBlank { item.optString("url") }
                val streamUrl = StationRules.playableUrl(rawUrl) ?: continue
                // Because of short-circuit evaluation, an id is recorded in seen only when both id
                // and name are non-blank. A later entry with the same id is then skipped.
                if (id.isBlank() || name.isBlank() || !seen.add(id)) continue
                val tags = item.optString("tags").trim().take(120)
                val state = item.optString("state").trim().take(60)
                // Negative or missing votes become 0.
                val votes = item.optInt("votes").coerceAtLeast(0)
                // HLS is set when the field is the number 1 or the text "true" in any case.
                val hls = item.optInt("hls") == 1 || item.optString("hls").equals("true", ignoreCase = true)
                parsed += Station(id, name, streamUrl, tags, state, votes, hls)
            }
            // Keep only the most voted station per name and region.
            return parsed
                .sortedWith(compareByDescending<Station> { it.votes }.thenBy { it.name })
                .distinctBy { "${it.name.trim().lowercase()}|${it.region.trim().lowercase()}" }
                .take(700)
        }
    }
}
