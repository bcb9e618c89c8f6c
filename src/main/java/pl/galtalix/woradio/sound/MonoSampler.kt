/*
 * Resamples a mono stream to 16 kHz, averaging clamped inputs and emitting them through a phase
 * accumulator.
 */
package pl.galtalix.woradio.sound

class MonoSampler(private val sampleRate: Int, private val output: (Float) -> Unit) {
    private val targetRate = 16_000L
    private var phase = 0L
    private var sum = 0.0
    private var count = 0

    fun add(mono: Float) {
        if (sampleRate <= 0) return
        phase += targetRate
        sum += mono.coerceIn(-1f, 1f).toDouble()
        count++
        if (phase < sampleRate) return

        val average = (sum / count).toFloat()
        // At 48000 Hz, three inputs reach phase 48000 and emit one average; at 8000 Hz, each input
        // emits twice.
        do {
            output(average)
            phase -= sampleRate
        } while (phase >= sampleRate)
        sum = 0.0
        count = 0
    }
}
