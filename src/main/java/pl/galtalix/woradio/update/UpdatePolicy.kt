/*
 * Decides whether an update download URL and a downloaded APK are acceptable. allowedDownload
 * admits only one HTTPS host and path, with a query of exactly program and version.
 * UpdateRelease.valid uses it, and acceptableApk reaches it through newerThan before comparing the
 * candidate APK with the installed one.
 */
package pl.galtalix.woradio.update

import java.net.URI
import java.net.URLDecoder

object UpdatePolicy {
    const val MANIFEST_URL: String = "https://updates.example/updates.php?program=wo-radio"
    const val MAX_APK_BYTES: Long = 100L * 1024 * 1024

    fun allowedDownload(
        value: String,
        version: String,
    ): Boolean =
        runCatching {
            // A malformed URI or a bad percent escape throws, and runCatching turns that into
            // false. A null scheme or host also fails.
            val uri = URI(value)
            uri.scheme.equals("https", true) &&
                uri.host.equals("updates.example", true) &&
                uri.userInfo == null &&
                uri.port in listOf(-1, 443) &&
                uri.fragment == null &&
                uri.rawPath == "/download.php" &&
                uri.rawQuery?.split('&')?.takeIf { it.size == 2 }?.let { pairs ->
                    val parsed = pairs.map { item ->
                        item.split('=', limit = 2).takeIf { it.size == 2 }?.let {
                            URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8")
                        }
                    }
                    // A pair without '=' fails, and a repeated key shrinks the map below two
                    // entries.
                    parsed.all { it != null } &&
                        parsed.filterNotNull().toMap().let { query ->
                            query.size == 2 && query["program"] == "wo-radio" && query["version"] == version
                        }
                } == true
        }.getOrDefault(false)

    /**
     * Both certificate sets must be equal and non-empty, so two empty sets never match.
     */
    fun acceptableApk(
        candidate: ApkIdentity,
        installed: ApkIdentity,
        release: UpdateRelease,
        sdk: Int,
    ): Boolean =
        release.newerThan(installed.versionName) &&
            candidate.packageName == installed.packageName &&
            candidate.versionCode > installed.versionCode &&
            candidate.minSdk <= sdk &&
            VersionCore.parse(candidate.versionName) == release.core &&
            candidate.certificates.isNotEmpty() &&
            candidate.certificates == installed.certificates
}
