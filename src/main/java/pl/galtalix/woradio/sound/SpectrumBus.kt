/*
 * tap receives interleaved 16-bit PCM from the audio path and fills fixed-size windows. It hands
 * at most one window at a time to a single daemon worker, which averages the channels to mono,
 * computes band levels with SpectrumMath and publishes them to frames with decaying peaks.
 * visible, playing and invalidate all bump generation and publish an empty frame under lock. The
 * capture fields are touched only by tap, without the lock, so tap is expected to run on one
 * thread at a time.
 */
package pl.galtalix.woradio.sound

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Łączy zbieranie PCM z analizą widma w tle. Analizowane jest 2048 klatek naraz,
 * najwyżej jedna analiza w danej chwili. Zmiana widoczności, odtwarzania lub
 * unieważnienie zwiększa generation, więc spóźniona analiza nie opublikuje wyniku.
 */
object SpectrumBus {
    /**
     * Written under lock but read without it as a cheap gate in tap, then rechecked under lock
     * before publishing.
     */
    @Volatile private var visible = false
    @Volatile private var playing = false
    private val lock = Any()
    private val generation = AtomicLong()
    /**
     * Cleared in the worker's finally block or when execute throws, so a failed submission never
     * blocks later windows.
     */
    private val busy = AtomicBoolean()
    /**
     * Created on the first submission, and its daemon thread does not keep the process alive.
     */
    private val worker by lazy {
        Executors.newSingleThreadExecutor {
            Thread(it, "WO-Radio-spectrum").apply { isDaemon = true }
        }
    }
    private val mutable = MutableStateFlow(SpectrumFrame())
    /** Wszystkie zmiany mutable.value odbywają się pod lock. */
    val frames: StateFlow<SpectrumFrame> = mutable.asStateFlow()

    private val shown = MutableStateFlow(false)
    val visibleState: StateFlow<Boolean> = shown.asStateFlow()

    /**
     * lastSubmitted stays 0 until a window is submitted, so the 50 ms throttle never holds back
     * the first window.
     */
    private var filled = 0
    private var lastSubmitted = 0L
    /** Bufor zbierający PCM; mieści 2048 klatek 16-bit przy 32 kanałach. */
    private val capture = ByteArray(131_072)
    /**
     * Starts at -1 so the first tap, seeing generation 0, resets the capture state.
     */
    private var captureGeneration = -1L
    private var captureRate = 0
    private var captureChannels = 0

    /**
     * Unlike playing, this invalidates even when the value is unchanged.
     */
    fun visible(value: Boolean) {
        synchronized(lock) {
            visible = value
            shown.value = value
            generation.incrementAndGet()
            mutable.value = SpectrumFrame()
        }
    }

    fun playing(value: Boolean) {
        synchronized(lock) {
            if (playing != value) {
                playing = value
                invalidateLocked()
            }
        }
    }

    /** Odrzuca trwające analizy i czyści bieżącą klatkę. */
    fun invalidate() {
        synchronized(lock) { invalidateLocked() }
    }

    private fun invalidateLocked() {
        generation.incrementAndGet()
        mutable.value = SpectrumFrame()
    }

    fun tap(input: ByteBuffer, channels: Int, rate: Int, supported: Boolean) {
        if (!visible || !playing) return
        // Zmiana generacji, częstotliwości lub liczby kanałów zeruje zbierane dane.
        val token = generation.get()
        if (token != captureGeneration || captureRate != rate || captureChannels != channels) {
            captureGeneration = token
            filled = 0
            lastSubmitted = 0L
            captureRate = rate
            captureChannels = channels
        }
        // The unsupported frame is published only if no newer generation has started since token
        // was read.
        if (!supported || channels !in 1..32 || rate < 8_000) {
            synchronized(lock) {
                if (token == generation.get()) mutable.value = SpectrumFrame(supported = false)
            }
            return
        }
        val nowNanos = System.nanoTime()
        // duplicate leaves the caller's buffer position untouched, and one nowNanos serves every
        // window completed from this buffer.
        val source = input.duplicate()
        // A window takes two bytes per sample per channel, so stereo needs SIZE * 4 bytes.
        val requiredBytes = SpectrumMath.SIZE * channels * 2
        while (source.hasRemaining()) {
            // Takes only what completes the current window, and leftover input loops into the next
            // one.
            val copied = minOf(source.remaining(), requiredBytes - filled)
            source.get(capture, filled, copied)
            filled += copied
            // filled is reset before the throttle and busy checks, so a skipped window is dropped
            // rather than held.
            if (filled == requiredBytes) {
                filled = 0
                // Publikacja najwyżej co 50 ms i flaga busy nie kolejkują zaległych analiz.
                if (lastSubmitted != 0L && nowNanos - lastSubmitted < 50_000_000L) continue
                if (!busy.compareAndSet(false, true)) continue
                // The copy gives the worker a snapshot while capture keeps filling.
                val window = capture.copyOf(requiredBytes)
                lastSubmitted = nowNanos
                try {
                    worker.execute {
                    try {
                        val packet = ByteBuffer.wrap(window).order(ByteOrder.LITTLE_ENDIAN)
                        // Shorts are read in interleaved frame order, each scaled by 1/32768, and
                        // the channels of one frame are averaged.
                        val mono = FloatArray(SpectrumMath.SIZE) { sample ->
                            var sum = 0f
                            repeat(channels) { sum += packet.short / 32_768f }
                            sum / channels
                        }
                        val levels = SpectrumMath.levels(mono, rate)
                        synchronized(lock) {
                            // Returning here still runs finally, which releases busy.
                            if (token != generation.get() || !visible || !playing) return@execute
                            val previous = mutable.value
                            // Szczyty opadają o 0,48 na sekundę od poprzedniej klatki;
                            // bez poprzedniej klatki opadają o pełne 0,48.
                            val decay = if (previous.atNanos == 0L) 1f else {
                                ((nowNanos - previous.atNanos) / 1_000_000_000f).coerceIn(0f, 1f)
                            }
                            // A peak of 0.9 with 0.25 s elapsed and a new level of 0.5 gives
                            // max(0.5, 0.9 - 0.12) = 0.78.
                            val peaks = List(SpectrumMath.BANDS) { maxOf(levels[it], previous.peaks[it] - (0.48f * decay)).coerceAtLeast(0f) }
                            mutable.value = SpectrumFrame(levels, peaks, nowNanos)
                        }
                    } catch (error: Exception) {
                        // Uszkodzony pakiet nie może zatrzymać audio-callback ani workera.
                        synchronized(lock) {
                            if (token == generation.get()) {
                                // Any failure while decoding or analysing marks the spectrum
                                // unsupported for this generation.
                                mutable.value = SpectrumFrame(supported = false)
                            }
                        }
                    } finally {
                        busy.set(false)
                    }
                    }
                } catch (error: Exception) {
                    busy.set(false)
                }
            }
        }
    }
}
