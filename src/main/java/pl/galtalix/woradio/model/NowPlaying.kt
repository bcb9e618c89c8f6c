/*
 * Normalizes stream metadata text and builds a display title from the title, artist and station
 * name. It returns an empty string when the title is blank or only repeats the station name.
 */
package pl.galtalix.woradio.model

object NowPlaying {
    private val controlCharacters = Regex("[\\p{Cc}\\p{Cf}]")
    private val whitespace = Regex("\\s+")

    fun clean(value: String?): String {
        // Input is capped at 1024 characters before the regex passes, and the collapsed, trimmed
        // result is capped at 240.
        return (value.orEmpty().take(1024)
            .replace(controlCharacters, " ")
            .replace(whitespace, " ")
            .trim()
            .take(240))
    }

    fun title(rawTitle: String?, station: String, rawArtist: String? = null): String {
        val title = clean(rawTitle)
        val artist = clean(rawArtist)
        if (title.isBlank() || title.equals(clean(station), ignoreCase = true)) {
            return ""
        }
        return if (artist.isBlank() ||
            artist.equals(clean(station), ignoreCase = true) ||
            title.contains(artist, ignoreCase = true)
        ) {
            title
        } else {
            clean("$artist — $title")
        }
    }
}
