package pl.galtalix.woradio

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import pl.galtalix.woradio.model.NowPlaying
import pl.galtalix.woradio.sound.AutoSoundGate
import pl.galtalix.woradio.sound.AutoTrackBoundary
import pl.galtalix.woradio.sound.MonoSampler
import pl.galtalix.woradio.sound.SoundCurve
import pl.galtalix.woradio.sound.SoundMode
import pl.galtalix.woradio.sound.SpectrumBus
import pl.galtalix.woradio.sound.SpectrumCard
import pl.galtalix.woradio.sound.SpectrumMath

class SoundRulesTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theGateLocksOnThreeAgreeingResultsUntilTheNextTrack() {
        val gate = AutoSoundGate()
        assertNull(gate.accept(0.9f, 0.1f, 0))
        assertNull(gate.accept(0.7f, 0.3f, 0))
        assertNull(gate.accept(0.9f, 0.1f, 0))
        assertNull(gate.accept(Float.NaN, 0.1f, 0))
        assertNull(gate.accept(1.5f, 0.1f, 0))
        repeat(2) { assertNull(gate.accept(0.9f, 0.1f, 0)) }
        assertEquals(SoundMode.VOICE, gate.accept(0.9f, 0.1f, 0))
        assertTrue(gate.locked)
        assertNull(gate.accept(0.1f, 0.9f, 0))
        gate.nextTrack()
        assertEquals(SoundMode.VOICE, gate.profile)
        assertEquals(listOf<SoundMode?>(null, null, null), List(3) { gate.accept(0.9f, 0.1f, 0) })
        assertTrue(gate.locked)
        assertEquals(SoundMode.VOICE, gate.profile)
        gate.nextTrack()
        repeat(2) { gate.accept(0.1f, 0.9f, 0) }
        assertEquals(SoundMode.MUSIC, gate.accept(0.1f, 0.9f, 0))
        gate.reset()
        assertNull(gate.profile)
        assertFalse(gate.locked)
    }

    @Test
    fun curvesForModesCustomLevelsFrequenciesAndHeadroom() {
        assertEquals(SoundCurve.flat, SoundCurve.forMode(SoundMode.OFF, SoundCurve.rock))
        assertEquals(SoundCurve.flat, SoundCurve.forMode(SoundMode.CUSTOM, listOf(1, 2)))
        assertEquals(SoundCurve.music, SoundCurve.forMode(SoundMode.AUTO, auto = SoundMode.MUSIC))
        assertEquals(SoundCurve.flat, SoundCurve.forMode(SoundMode.AUTO, auto = SoundMode.ROCK))
        assertEquals(listOf(100, 0, 0, 0, 0), SoundCurve.custom("100,x,0,0,0,0"))
        assertEquals(listOf(600, -600, 0, 0, 0), SoundCurve.custom("900,-900,0,0,0"))
        assertEquals(SoundCurve.flat, SoundCurve.custom(null))
        assertEquals(SoundCurve.flat, SoundCurve.custom("1,2,3"))
        assertEquals(222, SoundCurve.atFrequency(SoundCurve.music, 120))
        assertEquals(300, SoundCurve.atFrequency(SoundCurve.music, 20))
        assertEquals(100, SoundCurve.atFrequency(SoundCurve.music, 20_000))
        assertEquals(0.501f, SoundCurve.headroom(listOf(600, 0)), 0.001f)
        assertEquals(1f, SoundCurve.headroom(listOf(-300, -100)), 0f)
    }

    @Test
    fun trackBoundariesAndNowPlayingTitles() {
        val boundary = AutoTrackBoundary()
        assertFalse(boundary.changed("Pierwszy"))
        assertFalse(boundary.changed("PIERWSZY "))
        assertFalse(boundary.changed(" "))
        assertTrue(boundary.changed("Drugi"))
        assertEquals("", NowPlaying.title("Radio Ton", "radio ton"))
        assertEquals("", NowPlaying.title(null, "Radio Ton"))
        assertEquals("Artysta — Utwór", NowPlaying.title("Utwór", "Radio Ton", "Artysta"))
        assertEquals("Artysta - Utwór", NowPlaying.title("Artysta - Utwór", "Radio Ton", "artysta"))
        assertEquals("Utwór", NowPlaying.title("Utwór", "Radio Ton", "Radio Ton"))
        assertEquals("A B", NowPlaying.title("A\u0000\n\tB", "Radio Ton"))
    }

    @Test
    fun theMonoSamplerResamplesTo16kHz() {
        val fromHigh = mutableListOf<Float>()
        val high = MonoSampler(48_000) { fromHigh += it }
        listOf(0.3f, 0.6f, 0.9f, 2f, 2f, 2f).forEach(high::add)
        assertEquals(listOf(0.6f, 1f), fromHigh.map { (it * 100).toInt() / 100f })
        val fromLow = mutableListOf<Float>()
        val low = MonoSampler(8_000) { fromLow += it }
        low.add(0.5f)
        assertEquals(listOf(0.5f, 0.5f), fromLow)
    }

    @Test
    fun theSpectrumOfASinePeaksInItsBand() {
        val sine = FloatArray(SpectrumMath.SIZE) { (0.5 * sin(2 * PI * 1_000 * it / 16_000)).toFloat() }
        val levels = SpectrumMath.levels(sine, 16_000)
        val peak = levels.indices.maxBy { levels[it] }
        val nyquist = 8_000.0
        val low = 40.0 * Math.pow(nyquist / 40.0, peak.toDouble() / SpectrumMath.BANDS)
        val high = 40.0 * Math.pow(nyquist / 40.0, (peak + 1.0) / SpectrumMath.BANDS)
        assertTrue("1 kHz in band $peak: $low..$high", 1_000.0 in low * 0.9..high * 1.1)
        assertTrue(levels[0] < 0.3f && levels[peak] > 0.8f)
    }

    @Test
    fun aFormatTheTapCannotReadShowsTheNotice() {
        SpectrumBus.visible(true)
        SpectrumBus.playing(true)
        SpectrumBus.tap(ByteBuffer.allocate(4_096), 1, 6_000, true)
        assertFalse(SpectrumBus.frames.value.supported)
        compose.setContent { SpectrumCard(SoundCurve.flat, "Rock") }
        compose.onNodeWithText("Wizualizacja niedostępna dla tego formatu.").assertExists()
        SpectrumBus.visible(false)
        SpectrumBus.tap(ByteBuffer.allocate(4_096), 1, 6_000, true)
        assertTrue(SpectrumBus.frames.value.supported)
    }
}
