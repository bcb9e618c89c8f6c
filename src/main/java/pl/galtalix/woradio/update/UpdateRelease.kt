/*
 * One offered update. valid checks the version format, the size limit, lowercase hex SHA-256 and
 * the download URL, and newerThan also demands a higher version than the installed one.
 */
package pl.galtalix.woradio.update

data class UpdateRelease(
    val version: String,
    val url: String,
    val size: Long,
    val sha256: String,
) {
    val core: VersionCore? get() = VersionCore.parse(version)
    val identity: String get() = listOf(version, url, size.toString(), sha256).joinToString("|")
    fun valid(): Boolean =
        core != null && size in 1..UpdatePolicy.MAX_APK_BYTES &&
            sha256.matches(Regex("[0-9a-f]{64}")) && UpdatePolicy.allowedDownload(url, version)
    fun newerThan(installed: String): Boolean =
        valid() && VersionCore.parse(installed)?.let { core!! > it } == true
}
