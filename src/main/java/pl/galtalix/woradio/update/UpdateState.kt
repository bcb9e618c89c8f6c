/*
 * Update progress: offered release, checking and downloading flags, progress, readiness and
 * message.
 */
package pl.galtalix.woradio.update

data class UpdateState(
    val release: UpdateRelease? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val ready: Boolean = false,
    val message: String? = null,
)
