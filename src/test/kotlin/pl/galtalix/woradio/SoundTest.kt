package pl.galtalix.woradio

import android.media.audiofx.Equalizer
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import host.ShadowDeviceAudioEffect
import pl.galtalix.woradio.sound.SoundCurve
import pl.galtalix.woradio.sound.SoundPreferences
import pl.galtalix.woradio.sound.SpectrumBus

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @get:Rule
    val compose = createComposeRule()

    private fun play(station: String) = compose.openAndPlay(station).also { compose.click("Opcje") }

    private fun choose(label: String) {
        compose.onAllNodesWithText(label)[0].performScrollTo().performClick()
    }

    /** Lets the real-time stream and the looper's clock run until the condition holds. */
    /** Lets the real-time stream run, with the looper's clock about three times as fast, until the condition holds. */
    private fun host.HostedApp.run(condition: () -> Boolean) = await(40_000) {
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        condition()
    }

    private fun bandLevels(): List<Int> {
        val equalizer = ShadowDeviceAudioEffect.switchedOn.filterIsInstance<Equalizer>().single()
        return List(equalizer.numberOfBands.toInt()) { equalizer.getBandLevel(it.toShort()).toInt() }
    }

    @Test
    fun aChosenPresetSetsTheEqualizerBandsOfThePlayersSession() {
        val app = play("Radio Ton")
        choose("Rock")
        app.run { compose.shows("Aktywny korektor: rock.") }
        val equalizer = ShadowDeviceAudioEffect.switchedOn.filterIsInstance<Equalizer>().single()
        repeat(equalizer.numberOfBands.toInt()) { band ->
            val expected = SoundCurve.atFrequency(SoundCurve.rock, equalizer.getCenterFreq(band.toShort()) / 1000)
            assertEquals(expected.coerceIn(equalizer.bandLevelRange[0].toInt(), equalizer.bandLevelRange[1].toInt()), equalizer.getBandLevel(band.toShort()).toInt())
        }
        app.close()
    }

    @Test
    fun customBandsAndResetReachTheEqualizerAndOffReleasesIt() {
        val app = play("Radio Ton")
        choose("Więcej")
        choose("Własne ustawienia")
        compose.onNodeWithContentDescription("Korektor, pasmo 60 Hz").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        app.run { bandLevels().first() == 300 }
        assertEquals(listOf(300, 0, 0, 0, 0), SoundPreferences(app.activity).levels())
        choose("Reset do zera")
        app.run { bandLevels() == listOf(0, 0, 0, 0, 0) }
        choose("Więcej")
        choose("Wyłączony")
        app.run { compose.shows("Korektor wyłączony.") && ShadowDeviceAudioEffect.switchedOn.isEmpty() }
        app.close()
    }

    @Test
    fun autoLocksMusicOnAToneReopensOnANewTitleAndLocksVoiceOnSpeech() {
        val app = play("Radio Ton")
        choose("Więcej")
        choose("Auto: głos / muzyka · eksperymentalne")
        app.run { compose.shows("Auto: więcej basu — bez zmian do następnego utworu.") }
        assertEquals(SoundCurve.music, SoundPreferences(app.activity).effectiveLevels())
        app.run { compose.shows("Auto: rozpoznaję utwór; dotychczasowe brzmienie zachowane.") }
        compose.click("Stacje")
        compose.click("Radio Mowa")
        compose.click("Opcje")
        app.run { compose.shows("Auto: wyraźny głos — bez zmian do następnego utworu.") }
        assertEquals(SoundCurve.voice, SoundPreferences(app.activity).effectiveLevels())
        app.close()
    }

    @Test
    fun theSpectrumGetsLevelsWhileShownAndPlaying() {
        val app = play("Radio Ton")
        app.run { SpectrumBus.frames.value.levels.any { it > 0f } }
        compose.click("Stacje")
        app.settle()
        assertTrue(SpectrumBus.frames.value.levels.all { it == 0f })
        app.close()
    }
}
