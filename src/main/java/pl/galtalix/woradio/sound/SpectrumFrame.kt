/*
 * One spectrum snapshot: BANDS levels and peaks, all zero by default, with a time in nanoseconds.
 */
package pl.galtalix.woradio.sound

data class SpectrumFrame(
    val levels: List<Float> = List(SpectrumMath.BANDS) { 0f },
    val peaks: List<Float> = List(SpectrumMath.BANDS) { 0f },
    val atNanos: Long = 0,
    val supported: Boolean = true,
)
