/*
 * Detects title changes while ignoring case and surrounding whitespace. Blank titles are ignored.
 * The first title after a reset is only recorded and does not count as a change.
 */
package pl.galtalix.woradio.sound

import java.util.Locale

class AutoTrackBoundary {
    private var current: String? = null

    fun reset() {
        current = null
    }

    fun changed(title: String): Boolean {
        val next = title.trim().lowercase(Locale.ROOT)
        if (next.isEmpty() || next == current) return false
        val changed = current != null
        current = next
        return changed
    }
}
