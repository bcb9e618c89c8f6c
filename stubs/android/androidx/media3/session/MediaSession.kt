// Stand-in for Media3's MediaSession: hands its player to the controllers of this process.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

class MediaSession private constructor(val player: Player) {
    class ControllerInfo internal constructor()

    class Builder(context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    /**
     * This does nothing here, while Media3's release ends the session so that controllers lose it.
     */
    fun release() {}
}
