// Stand-in for Media3's AudioProcessor: a PCM stage in the player's audio path.
package androidx.media3.common.audio

import java.nio.ByteBuffer

interface AudioProcessor {
    class AudioFormat(val sampleRate: Int, val channelCount: Int, val encoding: Int)

    fun configure(inputAudioFormat: AudioFormat): AudioFormat
    fun queueInput(inputBuffer: ByteBuffer)
    fun getOutput(): ByteBuffer
    fun queueEndOfStream()
    fun flush()
    fun reset()
}
