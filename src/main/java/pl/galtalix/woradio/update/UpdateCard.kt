/*
 * Renders a settings card where the user toggles automatic update checks, runs a check by hand,
 * and follows or acts on a found release. The updater's state flow is collected as Compose state,
 * so any change in checking, downloading, progress, readiness or message redraws the card. Every
 * button and the switch launch the updater's suspend calls in a coroutine scope tied to this
 * composition.
 */
package pl.galtalix.woradio.update

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun UpdateCard(updater: AppUpdater) {
    val state by updater.state.collectAsState()
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    // The switch value is read from the updater only on first composition and then kept locally;
    // each toggle writes it back through setAutomatic.
    var automatic by remember { mutableStateOf(updater.automatic()) }
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Aktualizacje aplikacji", fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sprawdzaj automatycznie", modifier = Modifier.weight(1f))
                Switch(
                    checked = automatic,
                    onCheckedChange = {
                        automatic = it
                        updater.setAutomatic(it)
                        if (it) scope.launch {
                            // Sprawdza i od razu pobiera nową wersję.
                            updater.check(force = true)
                            // Turning the switch on downloads on any network right after the
                            // forced check, unlike the Wi-Fi-only rule the help text describes for
                            // automatic downloads.
                            updater.download(onlyWifi = false)
                        }
                    }
                )
            }
            Text(
                "Sprawdzenie przy otwarciu aplikacji, najwyżej raz na dobę. Nowe APK pobiera się " +
                    "automatycznie tylko przez niemierzone Wi-Fi. Instalację potwierdzasz w Androidzie.",
                style = MaterialTheme.typography.bodySmall
            )
            state.release?.let { release ->
                Text("Dostępna wersja ${release.version}")
                // Downloading is tested before ready, so a state with both true shows progress
                // rather than the install button.
                if (state.downloading) {
                    // Progress is a percentage scaled to the 0–1 range the indicator expects; for
                    // example, 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("Pobieranie: ${state.progress}%")
                } else if (state.ready) {
                    // When no activity is available, the tap does nothing.
                    Button(onClick = {
                        activity?.let { scope.launch { updater.install(it) } }
                    }) { Text("Zainstaluj teraz") }
                } else {
                    Button(onClick = { scope.launch { updater.download() } }) {
                        Text("Pobierz ręcznie")
                    }
                }
            }
            state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The button is disabled while a check or download runs, so repeated taps cannot start
            // overlapping calls from here.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        updater.check(force = true)
                        // Both calls run in one coroutine, so the download starts only after the
                        // check returns, and only if the switch is on.
                        if (automatic) updater.download(onlyWifi = false)
                    }
                },
                enabled = !state.checking && !state.downloading
            ) {
                Text(if (state.checking) "Sprawdzam…" else "Sprawdź teraz")
            }
        }
    }
}
