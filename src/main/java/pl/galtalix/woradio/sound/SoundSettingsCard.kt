/*
 * Shows an equalizer card backed by SoundPreferences: the mode, levels, effective levels and
 * status are copied into Compose state once, then kept current by a preference listener. Chip and
 * menu taps only write the new mode to preferences, and the listener feeds it back into state.
 * Custom-mode sliders edit the local levels while dragging and save them when the drag ends.
 */
package pl.galtalix.woradio.sound

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The four main presets get their own chips; the rest are reached through the "Więcej" dropdown.
 */
private val mainPresets = listOf(SoundMode.ROCK, SoundMode.POP, SoundMode.BASS, SoundMode.JAZZ)
private val extraPresets = listOf(SoundMode.NEUTRAL, SoundMode.CLASSICAL, SoundMode.ELECTRONIC, SoundMode.VOICE, SoundMode.MUSIC, SoundMode.CUSTOM, SoundMode.AUTO, SoundMode.OFF)

@Composable
fun SoundSettingsCard() {
    val context = LocalContext.current
    // Keyed on context, so a new SoundPreferences is built only when the context changes.
    val prefs = remember(context) { SoundPreferences(context.applicationContext) }
    var mode by remember { mutableStateOf(prefs.mode()) }
    var levels by remember { mutableStateOf(prefs.levels()) }
    var effective by remember { mutableStateOf(prefs.effectiveLevels()) }
    var status by remember { mutableStateOf(prefs.status()) }
    var menu by remember { mutableStateOf(false) }
    // Each known key re-reads just its own value; other keys fall through the when and are
    // ignored. The listener is unregistered on dispose, so a card that has left the screen gets no
    // further updates.
    DisposableEffect(prefs) { val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k -> when (k) { SoundPreferences.MODE -> mode = prefs.mode(); SoundPreferences.LEVELS -> levels = prefs.levels(); SoundPreferences.STATUS -> status = prefs.status(); SoundPreferences.EFFECTIVE_LEVELS -> effective = prefs.effectiveLevels() } }; prefs.values.registerOnSharedPreferenceChangeListener(l); onDispose { prefs.values.unregisterOnSharedPreferenceChangeListener(l) } }
    // AUTO draws the stored effective levels; every other mode derives its curve from the mode and
    // the saved custom levels.
    val shownCurve = if (mode == SoundMode.AUTO) effective else SoundCurve.forMode(mode, levels)
    Card { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Dźwięk · korektor", fontWeight = FontWeight.Bold)
        SpectrumCard(shownCurve, mode.label)
        Text("Słupki reagują na odtwarzaną muzykę, a złota linia pokazuje ustawienie korektora.", style = MaterialTheme.typography.bodySmall)
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // Mode state is not set here; it changes when the listener sees the MODE key written.
            mainPresets.forEach { FilterChip(mode == it, { prefs.setMode(it) }, label = { Text(it.label) }) }
            // Marked selected whenever the current mode is one of the extra presets, since none of
            // the main chips is.
            Box { FilterChip(!mainPresets.contains(mode), { menu = true }, label = { Text("Więcej") })
                DropdownMenu(menu, { menu = false }) { extraPresets.forEach { m -> DropdownMenuItem(text = { Text(m.label + if (m == SoundMode.AUTO) " · eksperymentalne" else "") }, onClick = { prefs.setMode(m); menu = false }) } }
            }
        }
        Text("Wybrano: ${mode.label}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Text(status, style = MaterialTheme.typography.bodySmall)
        if (mode == SoundMode.AUTO) Text("Auto wybiera brzmienie po rozpoznaniu utworu i utrzymuje je do zmiany tytułu lub stacji. Bez metadanych nie przeskakuje między profilami. Analiza odbywa się lokalnie, bez mikrofonu.", style = MaterialTheme.typography.bodySmall)
        // Levels are hundredths of a dB and must line up with SoundCurve.frequencies by index. For
        // example, 1000 Hz becomes "1.0 kHz", and 250 prints as "+2,5 dB" with the Polish decimal
        // comma.
        if (mode == SoundMode.CUSTOM) { SoundCurve.frequencies.forEachIndexed { i, hz -> val label = if (hz < 1000) "$hz Hz" else "${hz / 1000f} kHz"; Text("$label · ${String.format(Locale.forLanguageTag("pl-PL"), "%+.1f", levels[i] / 100f)} dB", style = MaterialTheme.typography.labelMedium)
            // Over -6..6, 23 steps give 25 positions, 0.5 dB apart. Each value snaps to that grid:
            // v=1.26 becomes 2.52, rounds to 3, and is stored as 150 (1.5 dB). Only local state
            // changes while dragging; preferences are written once, when the drag finishes.
            Slider((levels[i] / 100f), { v -> levels = levels.toMutableList().also { it[i] = (v * 2).roundToInt() * 50 } }, valueRange = -6f..6f, steps = 23, onValueChangeFinished = { prefs.setLevels(levels) }, modifier = Modifier.semantics { contentDescription = "Korektor, pasmo $label" })
        }; TextButton({ prefs.setLevels(SoundCurve.flat) }) { Text("Reset do zera") } }
        if (mode != SoundMode.OFF) Text("Podbicie pasm może obniżyć ogólną głośność, aby ograniczyć przesterowanie. Brzmienie zależy też od słuchawek i ustawień telefonu.", style = MaterialTheme.typography.bodySmall)
    } }
}
