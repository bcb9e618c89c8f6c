/*
 * Holds fixed five-point level curves for the listed frequencies and picks one per SoundMode. It
 * also parses stored custom curves, interpolates a curve at any frequency and turns the largest
 * boost into an attenuation factor. Outside levels of the wrong count fall back to flat, and their
 * values are clamped to -600..600.
 */
package pl.galtalix.woradio.sound

import kotlin.math.log10
import kotlin.math.pow

object SoundCurve {
    val frequencies = listOf(60, 230, 910, 3_600, 14_000)

    val flat = listOf(0, 0, 0, 0, 0)
    val voice = listOf(-300, -150, 100, 250, 0)
    val music = listOf(300, 150, 0, 50, 100)
    val rock = listOf(300, 150, -100, 150, 250)
    val pop = listOf(200, 100, 0, 100, 180)
    val bass = listOf(450, 300, 0, -100, -50)
    val jazz = listOf(120, 60, 100, 160, 180)
    val classical = listOf(50, 0, 0, 80, 140)
    val electronic = listOf(380, 150, -100, 140, 280)

    /**
     * A CUSTOM list of the wrong length gives flat, and so does AUTO when the detected mode is
     * neither MUSIC nor VOICE.
     */
    fun forMode(mode: SoundMode, custom: List<Int> = flat, auto: SoundMode? = null): List<Int> = when (mode) {
        SoundMode.OFF, SoundMode.NEUTRAL -> flat
        SoundMode.ROCK -> rock
        SoundMode.POP -> pop
        SoundMode.BASS -> bass
        SoundMode.JAZZ -> jazz
        SoundMode.CLASSICAL -> classical
        SoundMode.ELECTRONIC -> electronic
        SoundMode.VOICE -> voice
        SoundMode.MUSIC -> music
        SoundMode.CUSTOM -> if (custom.size == frequencies.size) custom else flat
        SoundMode.AUTO -> when (auto) {
            SoundMode.MUSIC -> music
            SoundMode.VOICE -> voice
            else -> flat
        }
    }

    fun custom(value: String?): List<Int> {
        // Non-integer entries are dropped before counting, so "0,x,0,0,0,0" still yields five
        // levels; null or any other count gives flat.
        val parsed = value?.split(',')?.mapNotNull { it.toIntOrNull() }
        return if (parsed?.size == frequencies.size) parsed.map { it.coerceIn(-600, 600) } else flat
    }

    fun atFrequency(levels: List<Int>, hz: Int): Int {
        val safe = if (levels.size == frequencies.size) levels.map { it.coerceIn(-600, 600) } else flat
        if (hz <= frequencies.first()) return safe.first()
        if (hz >= frequencies.last()) return safe.last()
        // Interpolates linearly in log10 of frequency: 460 Hz lies about 0.504 of the way from 230
        // to 910, so the voice curve gives -150 + 250 * 0.504 = -24.
        val upper = frequencies.indexOfFirst { it >= hz }
        val lower = upper - 1
        val start = log10(frequencies[lower].toDouble())
        val end = log10(frequencies[upper].toDouble())
        val fraction = (log10(hz.toDouble()) - start) / (end - start)
        return (safe[lower] + ((safe[upper] - safe[lower]) * fraction)).toInt()
    }

    /** Współczynnik tłumienia równoważący największe dodatnie podbicie krzywej. */
    fun headroom(levels: List<Int>): Float {
        val boost = (levels.maxOrNull() ?: 0).coerceIn(0, 600)
        // A boost of 600 gives 10^-0.3, about 0.50, while a maximum of zero or below gives 1.0.
        return 10.0.pow(-boost / 2_000.0).toFloat()
    }
}
