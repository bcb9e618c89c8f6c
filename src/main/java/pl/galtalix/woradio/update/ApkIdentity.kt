/*
 * Package name, versions, minimum SDK and signing certificates used to compare APKs.
 */
package pl.galtalix.woradio.update

data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val certificates: Set<String>,
)
