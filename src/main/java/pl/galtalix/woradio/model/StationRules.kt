package pl.galtalix.woradio.model

import java.net.URI

object StationRules {
    fun isPolishCountryCode(value: String): Boolean = value.trim().equals("PL", ignoreCase = true)

    /**
     * Gives the trimmed address when it is an http or https URL with a host, else null.
     */
    fun playableUrl(value: String): String? {
        val url = value.trim()
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        return url.takeIf { uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank() }
    }
}
