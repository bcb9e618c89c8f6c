/*
 * Tests the update rules: manifest parsing field by field, the one download address UpdatePolicy
 * allows, numeric version order, which APK identities are accepted, and how AppUpdater spaces
 * automatic checks and holds back a Wi-Fi-only download. AppUpdater gets a connection factory that
 * counts its calls. Time is moved by rewriting timestamps in the wo_radio_updates preferences
 * rather than by waiting.
 */
package pl.galtalix.woradio

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import host.HostedApp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import pl.galtalix.woradio.update.ApkIdentity
import pl.galtalix.woradio.update.AppUpdater
import pl.galtalix.woradio.update.UpdatePolicy
import pl.galtalix.woradio.update.UpdateRelease
import pl.galtalix.woradio.update.VersionCore

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 64 lowercase hex characters. The uppercase and shortened copies of it below must be
     * rejected.
     */
    private val sha = "ab".repeat(32)
    private val url = "https://updates.example/download.php?program=wo-radio&version=0.2.4"

    private fun manifest(fields: String = "") =
        """{"schema_version":2,"id":"wo-radio","available":true,"version":"0.2.4","download_url":"$url","size":1024,"sha256":"$sha"$fields}"""

    /**
     * Counts a manifest as parsed only if parseManifest neither throws nor returns null, so either
     * way of rejecting gives false.
     */
    private fun parses(raw: String) = runCatching { AppUpdater.parseManifest(raw) }.getOrNull() != null

    @Test
    fun manifestsAreCheckedFieldByField() {
        assertEquals(UpdateRelease("0.2.4", url, 1024, sha), AppUpdater.parseManifest(manifest()))
        assertTrue(parses(manifest().replace("\"schema_version\":2", "\"schema_version\":2.0")))
        assertFalse(parses(manifest().replace("\"schema_version\":2", "\"schema_version\":\"2\"")))
        assertFalse(parses(manifest().replace("wo-radio\",\"available", "other\",\"available")))
        // A string for available must give null rather than an exception, since this line calls
        // parseManifest without runCatching.
        assertNull(AppUpdater.parseManifest(manifest().replace("\"available\":true", "\"available\":\"true\"")))
        assertFalse(parses(manifest().replace("1024", "1024.5")))
        assertFalse(parses(manifest().replace("1024", "${UpdatePolicy.MAX_APK_BYTES + 1}")))
        assertFalse(parses(manifest().replace(sha, sha.uppercase())))
        assertFalse(parses(manifest().replace(sha, sha.drop(2))))
    }

    @Test
    fun downloadsComeOnlyFromTheUpdateServersExactAddress() {
        assertTrue(UpdatePolicy.allowedDownload(url, "0.2.4"))
        // An explicit default port 443 and percent-encoded dots in the version value still pass,
        // so the address is compared after decoding, not as raw text.
        assertTrue(UpdatePolicy.allowedDownload(url.replace(".example/", ".example:443/").replace("version=0.2.4", "version=0%2E2%2E4"), "0.2.4"))
        // Each variant changes one thing: the scheme, host, port or path, an extra parameter, a
        // missing version, another program, a parameter without its equals sign, a fragment, or
        // user info.
        listOf(
            url.replace("https", "http"), url.replace("updates.example", "evil.example"), url.replace(".example/", ".example:8443/"),
            url.replace("download.php", "get.php"), "$url&x=1", url.replace("&version=0.2.4", ""), url.replace("wo-radio", "other"),
            url.replace("program=", "program"), "$url#top", url.replace("https://", "https://user@")
        ).forEach { assertFalse(it, UpdatePolicy.allowedDownload(it, "0.2.4")) }
        assertFalse(UpdatePolicy.allowedDownload(url, "0.2.5"))
    }

    @Test
    fun versionsCompareByTheirNumbers() {
        // Parts compare as numbers, so 10 against 9 makes 0.10.0 larger, where comparing the text
        // would rank it lower.
        assertTrue(VersionCore.parse("0.10.0")!! > VersionCore.parse("0.9.9")!!)
        // A suffix after the third number is ignored, while two numbers or null give null.
        assertEquals(VersionCore.parse("1.2.3"), VersionCore.parse("1.2.3-beta"))
        assertNull(VersionCore.parse("1.2"))
        assertNull(VersionCore.parse(null))
        assertTrue(UpdateRelease("0.2.4", url, 1024, sha).newerThan("0.2.3"))
        assertFalse(UpdateRelease("0.2.4", url, 1024, sha).newerThan("0.2.4"))
    }

    @Test
    fun onlyANewerApkOfThisAppWithTheSameCertificatesIsAccepted() {
        val release = UpdateRelease("0.2.4", url, 1024, sha)
        val installed = ApkIdentity("pl.galtalix.woradio", 5, "0.2.3", 26, setOf("cert"))
        val good = ApkIdentity("pl.galtalix.woradio", 6, "0.2.4", 26, setOf("cert"))
        // The last argument acts as the device's SDK level, since a minSdk of 31 against 30 is
        // rejected below.
        assertTrue(UpdatePolicy.acceptableApk(good, installed, release, 30))
        // The rejected copies cover another package, a version code not above the installed 5, no
        // certificates, an extra certificate (so the sets must match), and a version name other
        // than the release's.
        listOf(
            good.copy(packageName = "other.app"), good.copy(versionCode = 5), good.copy(certificates = emptySet()),
            good.copy(certificates = setOf("cert", "other")), good.copy(minSdk = 31), good.copy(versionName = "0.2.5")
        ).forEach { assertFalse(it.toString(), UpdatePolicy.acceptableApk(it, installed, release, 30)) }
        assertFalse(UpdatePolicy.acceptableApk(good, installed.copy(versionName = "0.2.4"), release, 30))
    }

    @Test
    fun automaticChecksFollowTheSwitchAndTheirSpacing() = runBlocking {
        HostedApp.startServer()
        val prefs = app.getSharedPreferences("wo_radio_updates", Context.MODE_PRIVATE)
        fun minutesAgo(key: String, minutes: Long) = prefs.edit().putLong(key, System.currentTimeMillis() - minutes * 60_000).commit()
        var failing = 0
        val offline = AppUpdater(app) { failing++; throw IOException("offline") }
        offline.check()
        minutesAgo("last_attempt", 20)
        // With the last attempt 20 minutes back the check makes no connection, so failing stays 1.
        // At 31 minutes, below, it may try again.
        offline.check()
        assertEquals(1, failing)
        minutesAgo("last_attempt", 31)
        var calls = 0
        val online = AppUpdater(app) { calls++; URL(it).openConnection() as HttpURLConnection }
        online.check()
        assertEquals("0.2.4", online.state.value.release?.version)
        minutesAgo("last_attempt", 31)
        minutesAgo("last_success", 23 * 60)
        // A success 23 hours back blocks the check even though the attempt spacing is met. At 25
        // hours the check runs.
        online.check()
        assertEquals(1, calls)
        minutesAgo("last_success", 25 * 60)
        online.check()
        assertEquals(2, calls)
        minutesAgo("last_attempt", 31)
        minutesAgo("last_success", 25 * 60)
        // With automatic checks off, nothing runs even with both spacings met, but force still
        // connects.
        online.setAutomatic(false)
        online.check()
        assertEquals(2, calls)
        online.check(force = true)
        assertEquals(3, calls)
    }

    @Test
    fun theAutomaticDownloadWaitsForUnmeteredWifi() = runBlocking {
        HostedApp.startServer()
        var downloads = 0
        // Counts only requests to download.php, so the forced manifest check does not add to
        // downloads.
        val updater = AppUpdater(app) { if ("download.php" in it) downloads++; URL(it).openConnection() as HttpURLConnection }
        updater.check(force = true)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        updater.download(onlyWifi = true)
        assertEquals(0, downloads)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Both the active NetworkInfo and the active network's capabilities report Wi-Fi, so the
        // updater sees Wi-Fi whichever of them it reads.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        connectivity.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork, wifi)
        updater.download(onlyWifi = true)
        assertEquals(1, downloads)
    }
}
