/*
 * A Media3 audio processor that passes audio through unchanged while tapping it for the spectrum
 * bus. For 16-bit PCM it also collects a mono window of SAMPLE_COUNT samples for the analyzer. A
 * window starts only after reserve grants a token; the samples are downmixed, fed through
 * MonoSampler, and the filled array is handed to submit. A format change, flush, reset, end of
 * stream or generation change drops the partial window and returns its reservation.
 */
package pl.galtalix.woradio.sound

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AutoSoundProcessor(private val analyzer: AutoSoundAnalyzer) : BaseAudioProcessor() {
    private var channels = 0
    private var rate = 0
    private var pcm16 = false
    private var sampler: MonoSampler? = null
    private var samples: FloatArray? = null
    private var filled = 0
    private var token = 0L

    override fun onConfigure(input: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        dropCapture()
        channels = input.channelCount
        rate = input.sampleRate
        pcm16 = input.encoding == C.ENCODING_PCM_16BIT
        return input
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        try {
            // Exceptions from the spectrum tap are swallowed so they do not interrupt playback.
            SpectrumBus.tap(inputBuffer, channels, rate, pcm16)
        } catch (_: Exception) {
        }
        // The analyzer was invalidated after this capture began, so its token is stale.
        if (token != 0L && token != analyzer.currentGeneration()) dropCapture()
        if (pcm16 && channels > 0 && rate > 0) {
            if (samples == null) {
                token = analyzer.reserve()
                if (token != 0L) {
                    samples = FloatArray(AutoSoundAnalyzer.SAMPLE_COUNT)
                    filled = 0
                    sampler = MonoSampler(rate) { sample ->
                        val buffer = samples ?: return@MonoSampler
                        buffer[filled++] = sample
                        if (filled == buffer.size) {
                            // The capture state is cleared before submit so a later queueInput can
                            // reserve a new window.
                            val ready = token
                            samples = null
                            token = 0L
                            analyzer.submit(ready, buffer)
                        }
                    }
                }
            }
            if (samples != null) {
                // Downmix interleaved 16-bit PCM to mono without consuming the input buffer
                val read = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                // The loop stops when a whole frame no longer fits, such as fewer than 4 bytes for
                // stereo, or when the callback has completed the window and cleared samples.
                while (samples != null && read.remaining() >= channels * 2) {
                    var mono = 0f
                    repeat(channels) { mono += read.short / 32768f }
                    sampler?.add(mono / channels)
                }
            }
        }
        (replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer) as Buffer).flip()
    }

    private fun dropCapture() {
        SpectrumBus.invalidate()
        if (token != 0L) analyzer.abandon(token)
        token = 0L
        samples = null
        sampler = null
        filled = 0
    }

    override fun onFlush() = dropCapture()

    override fun onReset() = dropCapture()

    override fun onQueueEndOfStream() = dropCapture()
}
