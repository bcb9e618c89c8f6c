// Stand-in for Media3's BaseAudioProcessor: output buffer handling and the on* hooks.
package androidx.media3.common.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class BaseAudioProcessor : AudioProcessor {
    private var buffer: ByteBuffer = EMPTY
    private var outputBuffer: ByteBuffer = EMPTY

    /**
     * Returns onConfigure's format at once, whereas Media3 applies it only at the next flush.
     */
    final override fun configure(inputAudioFormat: AudioProcessor.AudioFormat) = onConfigure(inputAudioFormat)

    override fun getOutput(): ByteBuffer = outputBuffer.also { outputBuffer = EMPTY }

    final override fun queueEndOfStream() = onQueueEndOfStream()

    final override fun flush() {
        outputBuffer = EMPTY
        onFlush()
    }

    final override fun reset() {
        flush()
        buffer = EMPTY
        onReset()
    }

    protected fun replaceOutputBuffer(size: Int): ByteBuffer {
        if (buffer.capacity() < size) buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
        else buffer.clear()
        outputBuffer = buffer
        return buffer
    }

    protected open fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat) = inputAudioFormat
    protected open fun onQueueEndOfStream() {}
    protected open fun onFlush() {}
    protected open fun onReset() {}

    private companion object {
        val EMPTY: ByteBuffer = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    }
}
