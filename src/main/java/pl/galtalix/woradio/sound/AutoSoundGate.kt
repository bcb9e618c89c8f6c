package pl.galtalix.woradio.sound

/**
 * Debounces speech and music scores into a sound profile. Three consecutive confident
 * classifications of the same kind lock the gate until nextTrack or reset is called. A profile is
 * returned only when it differs from the previous one. reset also forgets the profile, while
 * nextTrack keeps it.
 */
class AutoSoundGate {
    var profile: SoundMode? = null
        private set
    var locked = false
        private set
    private var candidate: SoundMode? = null
    private var count = 0

    fun reset() {
        profile = null
        locked = false
        candidate = null
        count = 0
    }

    fun nextTrack() {
        locked = false
        candidate = null
        count = 0
    }

    fun accept(speech: Float, music: Float, @Suppress("UNUSED_PARAMETER") now: Long): SoundMode? {
        if (locked) return null
        // For example, speech 0.7 with music 0.2 gives VOICE, while speech 0.7 with music 0.3 is
        // undecided and breaks the streak.
        val next = when {
            !speech.isFinite() || !music.isFinite() -> null
            speech !in 0f..1f || music !in 0f..1f -> null
            speech >= 0.65f && music <= 0.25f -> SoundMode.VOICE
            music >= 0.65f && speech <= 0.25f -> SoundMode.MUSIC
            else -> null
        }
        if (next == null) {
            candidate = null
            count = 0
            return null
        }
        if (candidate == next) {
            count++
        } else {
            candidate = next
            count = 1
        }
        // Three consecutive matching classifications lock the profile for the current track
        if (count < 3) return null
        locked = true
        candidate = null
        count = 0
        if (next == profile) return null
        profile = next
        return next
    }
}
