// Stand-in for Media3's DefaultAudioSink: runs the PCM through its audio processors in order; the
// output device is not modelled, so the processed PCM ends here.
package androidx.media3.exoplayer.audio

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer

class DefaultAudioSink private constructor(private val processors: List<AudioProcessor>) : AudioSink {
    class Builder(context: Context) {
        private var processors = emptyList<AudioProcessor>()

        fun setAudioProcessors(value: Array<AudioProcessor>) = apply { processors = value.toList() }
        fun build() = DefaultAudioSink(processors)
    }

    override fun configure(format: AudioProcessor.AudioFormat) {
        processors.fold(format) { input, processor -> processor.configure(input) }
        flush()
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        // Every processor gets each buffer here, whether active or not; Media3 bypasses processors
        // whose isActive is false after configure.
        processors.fold(buffer) { input, processor ->
            processor.queueInput(input)
            processor.getOutput()
        }
    }

    override fun playToEndOfStream() = processors.forEach { it.queueEndOfStream() }

    override fun flush() = processors.forEach { it.flush() }

    override fun reset() = processors.forEach { it.reset() }
}
