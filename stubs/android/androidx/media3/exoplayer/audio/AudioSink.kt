// Stand-in for Media3's AudioSink: where the player's decoded 16-bit PCM goes.
package androidx.media3.exoplayer.audio

import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer

interface AudioSink {
    fun configure(format: AudioProcessor.AudioFormat)
    /**
     * Media3's handleBuffer also takes a presentation time and returns whether it consumed the
     * buffer.
     */
    fun handleBuffer(buffer: ByteBuffer)
    fun playToEndOfStream()
    fun flush()
    fun reset()
}
