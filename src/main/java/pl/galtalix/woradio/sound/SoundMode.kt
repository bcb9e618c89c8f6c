package pl.galtalix.woradio.sound

enum class SoundMode(val label: String) {
    OFF("Wyłączony"),
    ROCK("Rock"),
    POP("Pop"),
    BASS("Bas"),
    JAZZ("Jazz"),
    NEUTRAL("Neutralny"),
    CLASSICAL("Klasyka"),
    ELECTRONIC("Elektronika"),
    VOICE("Wyraźny głos"),
    MUSIC("Więcej basu"),

    /** Pięć suwaków w zakresie od -600 do 600. */
    CUSTOM("Własne ustawienia"),

    /** Wybiera krzywą głosu lub muzyki zależnie od wykrytego rodzaju dźwięku. */
    AUTO("Auto: głos / muzyka");

    companion object {
        /**
         * Matches the constant name, not the label. Null or unknown values give OFF, so renaming a
         * constant resets the stored mode.
         */
        fun parse(value: String?) = entries.firstOrNull { it.name == value } ?: OFF
    }
}
