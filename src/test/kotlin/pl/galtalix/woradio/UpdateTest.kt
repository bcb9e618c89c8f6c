/*
 * Drives the update flow through the Compose UI under Robolectric, with automatic checks switched
 * off in the wo_radio_updates preferences. One test checks and downloads by hand, then presses
 * install twice. The first press, without permission to install packages, expects the
 * unknown-sources settings screen; the second, with it, expects an installer intent on the
 * provider URI. The other test seeds a manifest with a non-matching sha256 and expects an error
 * text, no install button and an empty updates cache.
 */
package pl.galtalix.woradio

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createComposeRule()

    private fun press(label: String) {
        // Takes the first match, as a label can appear more than once, and scrolls to it first so
        // an offscreen node can be clicked.
        compose.onAllNodesWithText(label)[0].performScrollTo().performClick()
    }

    private fun updatePrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("wo_radio_updates", Context.MODE_PRIVATE)

    @Test
    fun aCheckedUpdateDownloadsVerifiedAndGoesToTheInstaller() {
        updatePrefs().edit().putBoolean("automatic", false).commit()
        val app = compose.openApp()
        compose.click("Opcje")
        // No version text is shown before the manual check, which holds only because the automatic
        // switch was turned off first.
        assertFalse(compose.shows("Dostępna wersja", substring = true))
        press("Sprawdź teraz")
        app.await { compose.shows("Dostępna wersja 0.2.4") && compose.shows("Sprawdź teraz") }
        press("Pobierz ręcznie")
        app.await { compose.shows("Zainstaluj teraz") }
        press("Zainstaluj teraz")
        app.await { compose.shows("Zezwól na instalację z WO Radio, wróć i naciśnij Zainstaluj.") }
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:pl.galtalix.woradio", settings.dataString)
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        press("Zainstaluj teraz")
        app.await { shadowOf(app.activity).peekNextStartedActivity() != null }
        val install = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://pl.galtalix.woradio.updates/updates/candidate.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Masks the flags so only the read grant is checked, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app.close()
    }

    @Test
    fun aDownloadWhoseBytesDoNotMatchTheSha256LeavesNoCandidate() {
        // The size is read from target/stub/update.apk so it agrees with that file, leaving the
        // sha256 field as the one that does not.
        val size = File("target/stub/update.apk").length()
        updatePrefs().edit()
            .putBoolean("automatic", false)
            .putString("manifest", """{"schema_version":2,"id":"wo-radio","available":true,"version":"0.2.4","size":$size,""" +
                """"download_url":"https://updates.example/download.php?program=wo-radio&version=0.2.4","sha256":"${"0".repeat(64)}"}""")
            .commit()
        val app = compose.openApp()
        compose.click("Opcje")
        press("Pobierz ręcznie")
        app.await { compose.shows("Nie udało się pobrać i zweryfikować aktualizacji. Spróbuj ponownie.") }
        assertFalse(compose.shows("Zainstaluj teraz"))
        // orEmpty turns a missing directory, for which list gives null, into an empty list.
        assertEquals(emptyList<String>(), File(app.activity.cacheDir, "updates").list().orEmpty().toList())
        app.close()
    }
}
