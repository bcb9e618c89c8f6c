/*
 * Drives an Equalizer attached to the current audio session and ramps its bands and the player
 * volume toward a curve chosen from the mode, the stored levels and the automatic gate's profile.
 * Session, stream, track and playback events, plus preference changes, all funnel into update().
 * In AUTO mode, analyzer scores feed the gate until it locks, and a watchdog marks auto as failed
 * when results stop. Each state change ends by writing a status message to the preferences. After
 * release(), every entry point and posted task returns early.
 */
package pl.galtalix.woradio.sound

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Locale
import kotlin.math.roundToInt

class SoundController(
    context: Context,
    private val setVolume: (Float) -> Unit
) {
    /**
     * Preference changes, effect control callbacks, ramp steps and the watchdog all run on this
     * main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs = SoundPreferences(context)
    private val gate = AutoSoundGate()
    private val trackBoundary = AutoTrackBoundary()

    private var mode: SoundMode = prefs.mode()
    /**
     * Zero means no session; update() attaches an equalizer only when the session is above zero.
     */
    private var session = 0
    private var playing = false
    private var effect: Equalizer? = null
    private var ramp: Runnable? = null
    private var volume = 1f
    /**
     * The watchdog measures the silence since this time; stream and track changes restart it.
     */
    private var lastResultAt = 0L
    private var analysisActive = false
    /**
     * Set by an analyzer failure or the watchdog; cleared only by a stream change or a mode
     * change.
     */
    private var autoFailed = false
    private var closed = false

    val analyzer = AutoSoundAnalyzer(
        context,
        onScores = { speech, music ->
            if (mode == SoundMode.AUTO && playing) {
                lastResultAt = SystemClock.elapsedRealtime()
                // A non-null gate result triggers a fresh curve; scores outside AUTO or while
                // paused are dropped.
                if (gate.accept(speech, music, SystemClock.elapsedRealtime()) != null) applyCurve()
                // Once the gate locks, analysis stops until the gate is reset or advanced to the
                // next track.
                if (gate.locked) analyzerEnabled(false)
                status()
            }
        },
        onFailure = {
            autoFailed = true
            analyzerEnabled(false)
            status()
        }
    )

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key !in setOf(SoundPreferences.MODE, SoundPreferences.LEVELS)) return@OnSharedPreferenceChangeListener
        // Posted to the main thread so the listener changes state on the same thread as the other
        // main-handler callbacks.
        main.post {
            if (closed) return@post
            val next = prefs.mode()
            // A real mode change resets the gate, the analyzer and the failure flag; a levels-only
            // change just reapplies the curve.
            if (next != mode) {
                gate.reset()
                analyzer.invalidate()
                autoFailed = false
            }
            mode = next
            update()
        }
    }

    init {
        prefs.values.registerOnSharedPreferenceChangeListener(listener)
        status()
    }

    fun sessionChanged(value: Int) {
        // Repeating the same session is ignored; a new one drops the old effect and resets volume
        // to 1.
        if (value == session || closed) return
        cancelRamp()
        releaseEffect()
        session = value
        analyzer.invalidate()
        volume = 1f
        setVolume(volume)
        update()
    }

    fun streamChanged() {
        trackBoundary.reset()
        gate.reset()
        analyzer.invalidate()
        lastResultAt = SystemClock.elapsedRealtime()
        autoFailed = false
        update()
    }

    fun trackChanged(title: String) {
        // Titles that the track boundary does not count as a new track are ignored, and outside
        // AUTO nothing is reset.
        if (closed || !trackBoundary.changed(title)) return
        if (mode == SoundMode.AUTO) {
            gate.nextTrack()
            analyzer.invalidate()
            lastResultAt = SystemClock.elapsedRealtime()
            update()
        }
    }

    fun playingChanged(value: Boolean) {
        if (value == playing || closed) return
        playing = value
        if (!value) analyzer.invalidate()
        update()
    }

    /**
     * Attaches an equalizer lazily whenever the mode is not OFF, a session exists and none is held
     * yet.
     */
    private fun update() {
        if (closed) return
        if (mode != SoundMode.OFF && session > 0 && effect == null) {
            var attached = false
            try {
                val candidate = Equalizer(0, session)
                try {
                    // A failing check throws into the inner catch, which releases the candidate,
                    // so effect stays null.
                    check(candidate.numberOfBands > 0)
                    check(candidate.hasControl())
                    candidate.setControlStatusListener { _, hasControl ->
                        main.post {
                            // Callbacks from an effect that has already been replaced or released
                            // are ignored.
                            if (effect === candidate && !closed) {
                                analyzerEnabled(
                                    hasControl &&
                                        mode == SoundMode.AUTO &&
                                        playing &&
                                        !autoFailed &&
                                        !gate.locked
                                )
                                // Losing control cancels the ramp and restores full volume;
                                // regaining it reapplies the curve.
                                if (hasControl) applyCurve() else {
                                    cancelRamp()
                                    volume = 1f
                                    setVolume(volume)
                                }
                                status()
                            }
                        }
                    }
                    effect = candidate
                    attached = true
                } catch (_: Exception) {
                    candidate.release()
                }
            } catch (_: Exception) {
            }
            if (!attached) effect = null
        }
        // A hasControl() exception counts as no control, which keeps analysis off.
        analyzerEnabled(
            mode == SoundMode.AUTO &&
                playing &&
                !autoFailed &&
                !gate.locked &&
                effect?.let { runCatching { it.hasControl() }.getOrDefault(false) } == true
        )
        applyCurve()
        status()
    }

    private fun analyzerEnabled(value: Boolean) {
        analyzer.setEnabled(value)
        // The analyzer gets every call, but the watchdog is armed or cleared only when the state
        // flips.
        if (analysisActive == value) return
        analysisActive = value
        main.removeCallbacks(watchdog)
        if (value) {
            lastResultAt = SystemClock.elapsedRealtime()
            main.postDelayed(watchdog, 30_000)
        }
    }

    private val watchdog = object : Runnable {
        override fun run() {
            if (closed || !analysisActive) return
            // After a result arrives 25 s after enabling, checks at 30, 40 and 50 s see 5, 15 and
            // 25 s of silence; the check at 60 s sees 35 s and fails auto.
            if (SystemClock.elapsedRealtime() - lastResultAt >= 30_000) {
                autoFailed = true
                analyzerEnabled(false)
                status()
            } else {
                main.postDelayed(this, 10_000)
            }
        }
    }

    private fun levels(): List<Int> = SoundCurve.forMode(mode, prefs.levels(), gate.profile)

    /**
     * Cancels any running ramp first, so a newer curve ramps from the band levels reached so far.
     */
    private fun applyCurve() {
        cancelRamp()
        val curve = levels()
        prefs.setEffectiveLevels(curve)
        val active = effect
        if (active == null) {
            volume = 1f
            setVolume(volume)
            return
        }
        try {
            if (!active.hasControl()) {
                volume = 1f
                setVolume(volume)
                // In OFF mode, an effect without control is released at once instead of being
                // ramped.
                if (mode == SoundMode.OFF) releaseEffect()
                return
            }
            val bands = active.numberOfBands.toInt()
            val range = active.bandLevelRange
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; each target is
            // clamped to the band's millibel range.
            val targets = IntArray(bands) { band ->
                SoundCurve.atFrequency(curve, active.getCenterFreq(band.toShort()) / 1000)
                    .coerceIn(range[0].toInt(), range[1].toInt())
            }
            val starts = IntArray(bands) { active.getBandLevel(it.toShort()).toInt() }
            val fromVolume = volume
            val toVolume = SoundCurve.headroom(targets.toList())
            val started = SystemClock.elapsedRealtime()
            // A disabled effect is flattened first so the ramp starts from zero, not from stale
            // levels.
            if (!active.enabled) {
                repeat(bands) { active.setBandLevel(it.toShort(), 0) }
                starts.fill(0)
                // If enabling fails, the throw reaches the outer catch and failedEffect().
                check(active.setEnabled(true) == AudioEffect.SUCCESS)
            }
            val task = object : Runnable {
                override fun run() {
                    if (closed || effect !== active) return
                    try {
                        if (!active.hasControl()) {
                            volume = 1f
                            setVolume(volume)
                            status()
                            return
                        }
                        // The ramp runs linearly over 500 ms; at 250 ms a band going from -300 to
                        // 600 is set to 150.
                        val progress = ((SystemClock.elapsedRealtime() - started) / 500f).coerceIn(0f, 1f)
                        volume = fromVolume + (toVolume - fromVolume) * progress
                        setVolume(volume)
                        repeat(bands) {
                            active.setBandLevel(
                                it.toShort(),
                                (starts[it] + (targets[it] - starts[it]) * progress)
                                    .roundToInt()
                                    .toShort()
                            )
                        }
                        if (progress < 1f) {
                            // Steps repeat about every 25 ms, about 20 per ramp.
                            main.postDelayed(this, 25)
                        } else {
                            ramp = null
                            // In OFF mode, the effect is disabled and released only once the ramp
                            // has reached its targets.
                            if (mode == SoundMode.OFF) {
                                active.setEnabled(false)
                                releaseEffect()
                            }
                        }
                    } catch (_: Exception) {
                        failedEffect()
                    }
                }
            }
            main.post(task)
            // Stored so that cancelRamp() can remove the pending step.
            ramp = task
        } catch (_: Exception) {
            failedEffect()
        }
    }

    private fun failedEffect() {
        cancelRamp()
        releaseEffect()
        analyzerEnabled(false)
        volume = 1f
        setVolume(volume)
        prefs.setStatus("Korektor jest niedostępny na tym wyjściu. Radio gra normalnie.")
    }

    private fun status() {
        val ready = effect != null && runCatching { effect?.hasControl() == true }.getOrDefault(false)
        // Picks the first matching message in this priority order: off, no session, no control,
        // auto failure, pause, locked profile, recognizing, then the manual mode's label.
        val value = when {
            mode == SoundMode.OFF -> "Korektor wyłączony."
            session <= 0 -> "Włącz stację, aby uruchomić korektor."
            !ready -> "Korektor jest niedostępny na tym wyjściu. Radio gra normalnie."
            mode == SoundMode.AUTO && autoFailed ->
                "Auto niedostępne — zachowuję ostatnie brzmienie. Możesz wybrać preset ręcznie."
            mode == SoundMode.AUTO && !playing -> "Auto: pauza. Poprzednie brzmienie zachowane."
            mode == SoundMode.AUTO && gate.locked -> when (gate.profile) {
                SoundMode.VOICE -> "Auto: wyraźny głos — bez zmian do następnego utworu."
                SoundMode.MUSIC -> "Auto: więcej basu — bez zmian do następnego utworu."
                else -> "Auto: profil zablokowany do następnego utworu."
            }
            mode == SoundMode.AUTO -> "Auto: rozpoznaję utwór; dotychczasowe brzmienie zachowane."
            else -> "Aktywny korektor: ${mode.label.lowercase(Locale.ROOT)}."
        }
        prefs.setStatus(value)
    }

    private fun cancelRamp() {
        ramp?.let(main::removeCallbacks)
        ramp = null
    }

    private fun releaseEffect() {
        effect?.let { runCatching { it.release() } }
        effect = null
    }

    /**
     * Idempotent; clearing all callbacks also drops the watchdog and any queued preference or
     * control tasks.
     */
    fun release() {
        if (closed) return
        closed = true
        prefs.values.unregisterOnSharedPreferenceChangeListener(listener)
        cancelRamp()
        analyzer.release()
        releaseEffect()
        volume = 1f
        setVolume(volume)
        main.removeCallbacksAndMessages(null)
    }
}
