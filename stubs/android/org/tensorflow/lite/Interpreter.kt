// Stand-in for TensorFlow Lite's Interpreter running YAMNet, whose native library does not load on
// a JVM: YAMNet's tensor sizes (15600 samples in, 521 scores out), with the Speech (0) and Music
// (132) scores computed by one plain rule: speech pauses, so the energy of its 0.1 s frames varies
// a lot, while music is steady.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.sqrt

class Tensor internal constructor(private val elements: Int) {
    fun numElements() = elements
}

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {
    class Options {
        fun setNumThreads(threads: Int) = this
    }

    fun getInputTensor(index: Int) = Tensor(INPUT)

    fun getOutputTensor(index: Int) = Tensor(OUTPUT)

    fun run(input: Any, output: Any) {
        val samples = (input as ByteBuffer).asFloatBuffer()
        val frames = DoubleArray(INPUT / FRAME) { frame ->
            var energy = 0.0
            for (i in frame * FRAME until (frame + 1) * FRAME) energy += samples[i] * samples[i].toDouble()
            sqrt(energy / FRAME)
        }
        val mean = frames.average()
        val deviation = sqrt(frames.sumOf { (it - mean) * (it - mean) } / frames.size)
        val variation = if (mean > 0) deviation / mean else 0.0
        val speech = ((variation - 0.1) / 0.3).coerceIn(0.0, 1.0).toFloat()
        val scores = output as ByteBuffer
        for (i in 0 until OUTPUT) scores.putFloat(i * 4, 0f)
        // YAMNet scores each of its 521 classes on its own. Here every other score is 0 and these
        // two sum to 1: a variation of 0.25 gives 0.5 each.
        scores.putFloat(SPEECH * 4, speech)
        scores.putFloat(MUSIC * 4, 1f - speech)
    }

    override fun close() {}

    private companion object {
        const val INPUT = 15600
        const val OUTPUT = 521
        const val FRAME = 1600
        const val SPEECH = 0
        const val MUSIC = 132
    }
}
