/*
 * Lists four app screens, each with a label and a symbol.
 */
package pl.galtalix.woradio

enum class Screen(val label: String, val mark: String) {
    CATALOG("Stacje", "◉"),
    FAVORITES("Ulubione", "★"),
    RECENTS("Ostatnie", "◷"),
    SETTINGS("Opcje", "⚙")
}
