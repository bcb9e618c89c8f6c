/*
 * Keeps four values in a private SharedPreferences file: the selected sound mode, the custom
 * curve, the curve last actually applied and a status message. Curves are stored as
 * comma-separated integers and read back through SoundCurve.custom.
 */
package pl.galtalix.woradio.sound

import android.content.Context
import android.content.SharedPreferences

class SoundPreferences(context: Context) {
    val values: SharedPreferences = context.getSharedPreferences("wo_radio_sound", Context.MODE_PRIVATE)

    /**
     * A missing or unknown name reads back as OFF.
     */
    fun mode(): SoundMode = SoundMode.parse(values.getString(MODE, null))

    /**
     * Absent or malformed data reads as the flat curve.
     */
    fun levels(): List<Int> =
        SoundCurve.custom(values.getString(LEVELS, null))

    fun status(): String =
        values.getString(STATUS, "Włącz stację, aby sprawdzić korektor.").orEmpty()

    fun effectiveLevels(): List<Int> =
        SoundCurve.custom(values.getString(EFFECTIVE_LEVELS, null))

    fun setMode(mode: SoundMode) {
        values.edit().putString(MODE, mode.name).apply()
    }

    /**
     * Saving a custom curve also switches the mode to CUSTOM. Length is not checked here, so a
     * list that is not five long reads back as flat.
     */
    fun setLevels(levels: List<Int>) {
        values.edit()
            .putString(LEVELS, levels.map { it.coerceIn(-600, 600) }.joinToString(","))
            .putString(MODE, SoundMode.CUSTOM.name)
            .apply()
    }

    /** Zapisuje krzywą faktycznie użytą; zapis pomijany, gdy wartość się nie zmieniła. */
    fun setEffectiveLevels(levels: List<Int>) {
        val encoded = levels.map { it.coerceIn(-600, 600) }.joinToString(",")
        if (values.getString(EFFECTIVE_LEVELS, null) != encoded) {
            values.edit().putString(EFFECTIVE_LEVELS, encoded).apply()
        }
    }

    fun setStatus(value: String) {
        if (status() != value) values.edit().putString(STATUS, value).apply()
    }

    companion object {
        const val MODE = "mode"
        const val LEVELS = "levels"
        const val EFFECTIVE_LEVELS = "effective_levels"
        const val STATUS = "status"
    }
}
