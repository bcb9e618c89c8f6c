/*
 * Checks a remote JSON manifest for a newer release, downloads its APK into the cache directory,
 * verifies it and passes it to the system package installer. check, download and install all run
 * under one companion-object Mutex, so only one of them runs at a time across instances. Each
 * reports its flags, progress and messages through one StateFlow of UpdateState. The parsed
 * manifest and the identity of the release whose APK is in candidate.apk are kept in
 * SharedPreferences, and ready is true only when both agree. Bytes go to candidate.part and are
 * renamed to candidate.apk only after size, hash and package checks pass.
 */
package pl.galtalix.woradio.update

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * The connection factory can be replaced, but every request still goes through connection(), which
 * applies the same timeouts, redirect policy and User-Agent.
 */
class AppUpdater(
    context: Context,
    private val openConnection: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection }
) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("wo_radio_updates", Context.MODE_PRIVATE)
    private val directory = File(app.cacheDir, "updates")
    private val candidate = File(directory, "candidate.apk")
    private val partial = File(directory, "candidate.part")
    // Read once per instance; every newerThan comparison in check, cached and verify uses this
    // value.
    private val installedVersion = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    // Starts from the last manifest saved by check, so a pending release survives a process
    // restart without a network call.
    private val mutable = MutableStateFlow(UpdateState(release = cached()))
    val state = mutable.asStateFlow()

    init {
        // A candidate file left from a different release does not count as ready, because the
        // stored identity must name the cached release.
        mutable.update { it.copy(ready = it.release != null && candidate.isFile && prefs.getString("downloaded_identity", "") == it.release.identity) }
    }

    // Defaults to true, so automatic checks and Wi-Fi downloads are on until turned off.
    fun automatic(): Boolean = prefs.getBoolean("automatic", true)

    fun setAutomatic(value: Boolean) {
        prefs.edit().putBoolean("automatic", value).apply()
    }

    // Any failure in the lookup yields false, so automatic downloads are skipped. Both conditions
    // must hold: metered Wi-Fi or unmetered non-Wi-Fi returns false.
    fun unmeteredWifi(): Boolean = runCatching {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        !manager.isActiveNetworkMetered && capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrDefault(false)

    suspend fun check(force: Boolean = false): Unit = gate.withLock {
        val now = System.currentTimeMillis()
        // Unless forced, the check is skipped when automatic mode is off, the last attempt was
        // under 30 minutes ago, or the last success was under 24 hours ago. For example, a success
        // 20 hours ago causes a skip even if the last attempt was 2 hours ago.
        if (!force && (!automatic() || now - prefs.getLong("last_attempt", 0) < 30 * 60_000L || now - prefs.getLong("last_success", 0) < 24 * 3600_000L)) return
        mutable.update { it.copy(checking = true, message = null) }
        // Written before the network call, so a failed check still delays the next automatic one
        // by 30 minutes.
        prefs.edit().putLong("last_attempt", now).apply()
        try {
            val raw = withContext(Dispatchers.IO) { readManifest() }
            val parsed = parseManifest(raw)?.takeIf { it.newerThan(installedVersion) }
            // When the release changes, including to or from null, any downloaded or partial APK
            // belongs to another release and is discarded.
            if (mutable.value.release?.identity != parsed?.identity) {
                withContext(Dispatchers.IO) { candidate.delete(); partial.delete() }
                prefs.edit().remove("downloaded_identity").apply()
            }
            // The raw text is stored even when parsed is null, so cached() on the next start gives
            // the same result.
            prefs.edit().putString("manifest", raw).putLong("last_success", now).apply()
            mutable.update {
                it.copy(
                    release = parsed,
                    ready = parsed != null && candidate.isFile && prefs.getString("downloaded_identity", "") == parsed.identity,
                    message = if (force && parsed == null) "Masz aktualną wersję." else null
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation propagates instead of appearing as a failed check.
            throw cancelled
        } catch (_: Exception) {
            // Only forced checks show an error. last_success is not updated, so automatic retries
            // are limited only by the 30-minute attempt throttle.
            mutable.update { it.copy(message = if (force) "Nie udało się sprawdzić aktualizacji. Spróbuj ponownie." else null) }
        } finally {
            mutable.update { it.copy(checking = false) }
        }
    }

    suspend fun download(onlyWifi: Boolean = false): Unit = gate.withLock {
        val release = mutable.value.release ?: return
        // The onlyWifi path runs only when automatic mode is on and the network is unmetered
        // Wi-Fi.
        if (onlyWifi && (!automatic() || !unmeteredWifi())) return
        mutable.update { it.copy(downloading = true, progress = 0, message = null) }
        try {
            withContext(Dispatchers.IO) {
                directory.mkdirs()
                // A candidate already recorded for this release is re-verified instead of
                // downloaded again; if verify throws, the outer catch deletes it.
                if (candidate.isFile && prefs.getString("downloaded_identity", "") == release.identity) {
                    verify(candidate, release)
                    prefs.edit().putString("downloaded_identity", release.identity).apply()
                    return@withContext
                }
                // Any other file state is untrusted, so both files and the stored identity are
                // cleared before fetching.
                candidate.delete(); partial.delete()
                prefs.edit().remove("downloaded_identity").apply()
                val connection = connection(release.url)
                try {
                    // Redirects are not followed, so a redirect response arrives here as a non-200
                    // code and fails.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP")
                    val length = connection.contentLengthLong
                    // A declared Content-Length must equal the manifest size exactly; -1 means
                    // unknown and is allowed through.
                    if (length >= 0 && length != release.size) throw IOException("Size")
                    var total = 0L
                    val digest = MessageDigest.getInstance("SHA-256")
                    connection.inputStream.use { input -> partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked for each 64 KiB chunk, so cancellation, a network change or
                            // turning automatic mode off stops the copy promptly.
                            coroutineContext.ensureActive()
                            if (onlyWifi && (!automatic() || !unmeteredWifi())) throw IOException("Wi-Fi changed")
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Catches servers that send more than promised, whether or not a
                            // length was declared, and caps every download at
                            // UpdatePolicy.MAX_APK_BYTES.
                            if (total > release.size || total > UpdatePolicy.MAX_APK_BYTES) throw IOException("Size")
                            output.write(buffer, 0, read); digest.update(buffer, 0, read)
                            // For example, 3,000,000 of 12,000,000 bytes gives 25.
                            mutable.update { it.copy(progress = ((total * 100) / release.size).toInt()) }
                        }
                    } }
                    // The hash is built as lowercase hex, so the manifest's sha256 must be
                    // lowercase to match.
                    if (total != release.size || digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) throw IOException("Checksum")
                    // Re-reads the file and also checks its package info and signers before it may
                    // become the candidate.
                    verify(partial, release)
                    if (!partial.renameTo(candidate)) throw IOException("File")
                } finally {
                    connection.disconnect()
                    // After a successful rename partial no longer exists, so this only removes
                    // leftovers from failures.
                    partial.delete()
                }
                // Recorded only once the file is in place; init and check rely on this to compute
                // ready.
                prefs.edit().putString("downloaded_identity", release.identity).apply()
            }
            mutable.update { it.copy(ready = true, message = "Aktualizacja gotowa do instalacji.") }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Any failure, including a failed re-verify of an existing candidate, leaves no APK
            // and no stored identity.
            withContext(Dispatchers.IO) { partial.delete(); candidate.delete() }
            prefs.edit().remove("downloaded_identity").apply()
            mutable.update {
                it.copy(
                    ready = false,
                    message = if (onlyWifi) "Automatyczne pobieranie nie zostało ukończone. Możesz pobrać ręcznie." else "Nie udało się pobrać i zweryfikować aktualizacji. Spróbuj ponownie."
                )
            }
        } finally {
            mutable.update { it.copy(downloading = false) }
        }
    }

    suspend fun install(activity: Activity): Unit = gate.withLock {
        // The ready flag is not consulted; candidate.apk is verified again, so a missing or
        // changed file ends in the catch message.
        val release = mutable.value.release ?: return
        try {
            withContext(Dispatchers.IO) { verify(candidate, release) }
            withContext(Dispatchers.Main) {
                // Without permission to install unknown apps, the user is sent to the settings
                // page and must call install again afterwards.
                if (!app.packageManager.canRequestPackageInstalls()) {
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")))
                    mutable.update { it.copy(message = "Zezwól na instalację z WO Radio, wróć i naciśnij Zainstaluj.") }
                } else {
                    // The authority must match a FileProvider configured for this app that covers
                    // the updates cache directory; otherwise getUriForFile throws and the catch
                    // reports it.
                    val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", candidate)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The read grant plus the ClipData copy of the URI let the installer open
                        // the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        clipData = ClipData.newRawUri("WO Radio update", uri)
                    }
                    activity.startActivity(intent)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            mutable.update { it.copy(message = "Nie można uruchomić instalacji. Pobierz aktualizację ponownie.") }
        }
    }

    // A corrupt stored manifest yields null instead of failing construction.
    private fun cached(): UpdateRelease? = runCatching {
        prefs.getString("manifest", null)?.let { parseManifest(it) }?.takeIf { it.newerThan(installedVersion) }
    }.getOrNull()

    private fun connection(address: String) = openConnection(address).apply {
        instanceFollowRedirects = false
        // Milliseconds: 7 s to connect, 15 s between reads.
        connectTimeout = 7000
        readTimeout = 15000
        requestMethod = "GET"
        setRequestProperty("User-Agent", "WO-Radio-Android/$installedVersion")
    }

    private fun readManifest(): String {
        val connection = connection(UpdatePolicy.MANIFEST_URL)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP")
            return ByteArrayOutputStream().also { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Fails before writing a chunk that would push the body past 64 KiB.
                        if (output.size() + read > MANIFEST_SIZE) throw IOException("Manifest size")
                        output.write(buffer, 0, read)
                    }
                }
            }.toString("UTF-8")
        } finally {
            connection.disconnect()
        }
    }

    private fun verify(file: File, release: UpdateRelease) {
        // require throws IllegalArgumentException, which each caller's catch handles like any
        // other failure.
        require(release.newerThan(installedVersion) && file.isFile && file.length() == release.size)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256)
        val packageManager = app.packageManager
        // Signing certificates are requested on API 28 and later, and the deprecated signatures
        // flag on older versions; identity() reads the matching field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val current = packageManager.getPackageInfo(app.packageName, flags)
        // Parses the archive without installing it; null means it is not a readable package.
        val apk = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: throw IOException("APK")
        // Whether the archive is accepted, given both identities, the release and the device SDK
        // level, is decided by UpdatePolicy.acceptableApk.
        require(UpdatePolicy.acceptableApk(identity(apk), identity(current), release, Build.VERSION.SDK_INT))
    }

    private fun identity(info: PackageInfo): ApkIdentity {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") info.signatures
        // Each signer becomes a lowercase hex SHA-256 fingerprint; a missing signingInfo gives an
        // empty set.
        val fingerprints = signatures.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        // A missing applicationInfo becomes Int.MAX_VALUE, above any SDK level.
        val minimum = info.applicationInfo?.minSdkVersion
        return ApkIdentity(info.packageName, version, info.versionName.orEmpty(), minimum ?: Int.MAX_VALUE, fingerprints)
    }

    companion object {
        private const val MANIFEST_SIZE = 64 * 1024
        /**
         * Kept in the companion object, so all instances in a process share it.
         */
        private val gate = Mutex()

        fun parseManifest(raw: String): UpdateRelease? {
            // Measured in encoded bytes, the same 64 KiB limit readManifest enforces.
            require(raw.toByteArray().size <= MANIFEST_SIZE)
            val manifest = JSONObject(raw)
            // Must be numeric and equal to 2; both 2 and 2.0 pass, but the string "2" does not.
            require(manifest.get("schema_version").let { it is Number && it.toDouble() == 2.0 })
            require(manifest.getString("id") == "wo-radio")
            // Must be the JSON boolean true; a missing key makes get throw instead of returning
            // null.
            if (manifest.get("available") != true) return null
            val size = manifest.get("size") as? Number ?: throw IllegalArgumentException("Size")
            val longSize = size.toLong()
            // Rejects fractional sizes: 1024.5 becomes 1024 as a Long and the comparison fails.
            require(size.toDouble() == longSize.toDouble())
            // The remaining field checks are done by valid(); a failure throws instead of
            // returning null.
            return UpdateRelease(
                version = manifest.getString("version"),
                url = manifest.getString("download_url"),
                size = longSize,
                sha256 = manifest.getString("sha256")
            ).also { require(it.valid()) }
        }
    }
}
