/*
 * Turns SIZE PCM samples into BANDS levels from 0 to 1. It windows the samples, runs an in-place
 * radix-2 FFT, then maps each logarithmic band's peak bin magnitude through decibels. No state
 * survives between calls.
 */
package pl.galtalix.woradio.sound

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

object SpectrumMath {
    const val SIZE: Int = 2048
    const val BANDS: Int = 24

    fun levels(
        pcm: FloatArray,
        sampleRate: Int,
    ): List<Float> {
        // SIZE must match exactly because the FFT assumes that power of two. A rate of at least
        // 8000 keeps Nyquist far above the 40 Hz floor, so band edges rise.
        require(pcm.size == SIZE && sampleRate >= 8000)

        // Clamped samples with a Hann window applied; non-finite samples become silence.
        val real = DoubleArray(SIZE) { index ->
            val value = pcm[index].toDouble().takeIf { it.isFinite() }?.coerceIn(-1.0, 1.0) ?: 0.0
            value * (0.5 - 0.5 * cos(2.0 * PI * index / (SIZE - 1)))
        }
        val imaginary = DoubleArray(SIZE)

        // Bit-reversal permutation for the in-place radix-2 FFT.
        var j = 0
        for (i in 1 until SIZE) {
            var bit = SIZE shr 1
            // Advances j as a bit-reversed counter: it clears set bits from the top down, then
            // sets the first clear one.
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            // Swapping only when i < j exchanges each pair once, and imaginary is still all zeros,
            // so it needs no swap.
            if (i < j) {
                val valueRe = real[i]
                real[i] = real[j]
                real[j] = valueRe
            }
        }
        // Butterfly passes.
        var length = 2
        while (length <= SIZE) {
            val angle = -2.0 * PI / length
            for (start in 0 until SIZE step length) {
                for (k in 0 until length / 2) {
                    val cos = cos(angle * k)
                    val sin = sin(angle * k)
                    val even = start + k
                    val odd = even + length / 2
                    val rotatedRe = real[odd] * cos - imaginary[odd] * sin
                    val rotatedIm = real[odd] * sin + imaginary[odd] * cos
                    real[odd] = real[even] - rotatedRe
                    imaginary[odd] = imaginary[even] - rotatedIm
                    real[even] += rotatedRe
                    imaginary[even] += rotatedIm
                }
            }
            length = length shl 1
        }

        // Logarithmically spaced bands from 40 Hz up to the capped Nyquist frequency,
        // each reported as its peak magnitude mapped from -60..0 dB onto 0..1.
        val nyquist = (sampleRate / 2.0).coerceAtMost(16_000.0)
        return (0 until BANDS).map { band ->
            val low = 40.0 * (nyquist / 40.0).pow(band.toDouble() / BANDS)
            val high = 40.0 * (nyquist / 40.0).pow((band + 1.0) / BANDS)
            // At 44100 Hz, band 0 spans 40 to about 51 Hz and bins are about 21.5 Hz wide, giving
            // bins 1 to 3. Bin 0 (DC) is never used.
            val firstIndex = floor(low * SIZE / sampleRate).toInt().coerceAtLeast(1).coerceAtMost(SIZE / 2)
            val lastIndex = ceil(high * SIZE / sampleRate).toInt().coerceAtLeast(firstIndex).coerceAtMost(SIZE / 2)
            // The 4/SIZE scale makes a full-scale sine read about 1: the FFT gives SIZE/2 for it
            // and the Hann window halves that.
            val magnitude = (firstIndex..lastIndex).maxOf { index ->
                hypot(real[index], imaginary[index]) * 4.0 / SIZE
            }
            // Under 0.001 (-60 dB) the band reads 0, which also avoids log10 of zero. A magnitude
            // of 0.1 gives -20 dB and so 40/60, about 0.67.
            if (magnitude < 0.001) {
                0f
            } else {
                val db = 20.0 * log10(magnitude)
                ((db + 60.0) / 60.0).toFloat().coerceIn(0f, 1f)
            }
        }
    }
}
