// Stand-in for Media3's ExoPlayer: the builder gives a StreamPlayer whose audio goes to the sink
// that the renderers factory builds.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.Player

interface ExoPlayer : Player {
    val audioSessionId: Int

    class Builder(private val context: Context, private val renderersFactory: DefaultRenderersFactory) {
        fun build(): ExoPlayer = StreamPlayer(context, renderersFactory.audioSink(context))
    }
}
