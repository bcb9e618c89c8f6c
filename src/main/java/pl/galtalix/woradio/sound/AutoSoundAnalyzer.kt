/*
 * Scores mono audio windows for speech and music with a TensorFlow Lite model, using one
 * low-priority background thread and posting results and failures to the main thread. Callers
 * reserve a token, then either submit samples with it or abandon it. A reservation is granted at
 * most once per three seconds while no other capture holds one. invalidate bumps the generation,
 * so work tied to an older token is dropped without a callback. release closes the interpreter on
 * the executor and then shuts the executor down.
 */
package pl.galtalix.woradio.sound

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.tensorflow.lite.Interpreter

class AutoSoundAnalyzer(
    context: Context,
    private val onScores: (Float, Float) -> Unit,
    private val onFailure: () -> Unit,
) {
    private val assets = context.applicationContext.assets
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "WO-Radio-Auto-EQ").apply { priority = Thread.MIN_PRIORITY }
    }
    /**
     * The generation starts at 1 and only increments, so a granted token is never 0; reserve uses
     * 0 to mean no capture.
     */
    private val generation = AtomicLong(1)
    /**
     * Holds the token of the single capture in progress, or 0 when none is running.
     */
    private val busy = AtomicLong(0)
    /**
     * Allows only one pending inference on the executor; a submit that arrives while one is queued
     * is abandoned.
     */
    private val inferenceScheduled = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    private var interpreter: Interpreter? = null
    private var loading = false
    @Volatile
    private var ready = false
    @Volatile
    private var closed = false
    @Volatile
    private var enabled = false
    private var speechIndex = 0
    private var musicIndex = 132
    @Volatile
    private var nextCaptureAt = 0L

    /**
     * Enabling starts a one-time model load, while disabling only invalidates pending work and
     * keeps any loaded interpreter.
     */
    fun setEnabled(value: Boolean) {
        if (closed) return
        if (enabled != value) {
            invalidate()
        }
        enabled = value
        if (!value || ready || loading) return
        loading = true
        // Load the YAMNet model and label indices off the main thread
        executor.execute {
            var candidate: Interpreter? = null
            try {
                val bytes = assets.open("yamnet.tflite").use { it.readBytes() }
                val model = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
                (model.put(bytes) as Buffer).rewind()
                val created = Interpreter(model, Interpreter.Options().setNumThreads(1))
                // Kept so that a failed shape or label check below closes the interpreter that was
                // already created.
                candidate = created
                check(created.getInputTensor(0).numElements() == SAMPLE_COUNT)
                check(created.getOutputTensor(0).numElements() == 521)
                val labels = assets.open("yamnet_labels.txt").bufferedReader().use { it.readLines() }
                speechIndex = labels.indexOf("Speech").also { check(it >= 0) }
                musicIndex = labels.indexOf("Music").also { check(it >= 0) }
                interpreter = created
                ready = true
            } catch (_: Exception) {
                candidate?.close()
                main.post { if (!closed && enabled) onFailure() }
            } catch (_: LinkageError) {
                main.post { if (!closed && enabled) onFailure() }
            } finally {
                // Cleared on the main thread whatever the outcome, so a later enable can retry the
                // load after a failure.
                main.post { loading = false }
            }
        }
    }

    /**
     * Tokens issued before this call stop matching, so their submits and callbacks are ignored. It
     * also frees busy and clears the capture delay.
     */
    fun invalidate() {
        generation.incrementAndGet()
        busy.set(0)
        nextCaptureAt = 0L
    }

    fun currentGeneration(): Long = generation.get()

    /**
     * Returns 0 when the analyzer is disabled, not loaded or closed, within three seconds of the
     * last grant, or while another capture holds busy. For example, after a grant at 10000 ms the
     * next grant is possible at 13000 ms.
     */
    fun reserve(): Long {
        if (!enabled || !ready || closed) return 0
        val now = SystemClock.elapsedRealtime()
        if (now < nextCaptureAt) return 0
        val token = generation.get()
        if (!busy.compareAndSet(0, token)) return 0
        nextCaptureAt = now + 3_000L
        return token
    }

    /**
     * Clears busy only when this token still owns it, so a stale token cannot free a newer
     * capture.
     */
    fun abandon(token: Long) {
        busy.compareAndSet(token, 0)
    }

    fun submit(token: Long, samples: FloatArray) {
        if (token != generation.get() || !enabled || closed) {
            abandon(token)
            return
        }
        if (!inferenceScheduled.compareAndSet(false, true)) {
            abandon(token)
            return
        }
        try {
            executor.execute {
                try {
                    if (token != generation.get() || !enabled || closed) return@execute
                    var energy = 0.0
                    for (value in samples) energy += (value * value).toDouble()
                    // Near-silent input is reported as zero scores without running the model
                    if (energy / SAMPLE_COUNT < 1.0e-5) {
                        main.post { if (valid(token)) onScores(0f, 0f) }
                        return@execute
                    }
                    val input = ByteBuffer.allocateDirect(SAMPLE_COUNT * 4).order(ByteOrder.nativeOrder())
                    input.asFloatBuffer().put(samples)
                    val output = ByteBuffer.allocateDirect(521 * 4).order(ByteOrder.nativeOrder())
                    interpreter?.run(input, output) ?: return@execute
                    // Each score is read by byte offset at four bytes per float.
                    val speech = output.getFloat(speechIndex * 4)
                    val music = output.getFloat(musicIndex * 4)
                    main.post { if (valid(token)) onScores(speech, music) }
                } catch (_: Exception) {
                    main.post { if (valid(token)) onFailure() }
                } catch (_: LinkageError) {
                    main.post { if (valid(token)) onFailure() }
                } finally {
                    // Both flags are released whatever the outcome, so the next window can be
                    // reserved and scheduled.
                    inferenceScheduled.set(false)
                    abandon(token)
                }
            }
        } catch (_: RejectedExecutionException) {
            inferenceScheduled.set(false)
            abandon(token)
        }
    }

    private fun valid(token: Long): Boolean = !closed && enabled && token == generation.get()

    /**
     * Only the first call has any effect.
     */
    fun release() {
        if (!released.compareAndSet(false, true)) return
        closed = true
        enabled = false
        invalidate()
        executor.execute {
            interpreter?.close()
            interpreter = null
        }
        executor.shutdown()
    }

    companion object {
        const val SAMPLE_COUNT = 15600
    }
}
