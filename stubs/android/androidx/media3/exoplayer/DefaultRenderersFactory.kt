// Stand-in for Media3's DefaultRenderersFactory: only the audio sink hook that this project
// overrides.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

open class DefaultRenderersFactory(context: Context) {
    protected open fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? = DefaultAudioSink.Builder(context).build()

    /**
     * A null sink falls back to a default one here, whereas Media3 builds no audio renderer.
     */
    internal fun audioSink(context: Context) = buildAudioSink(context, false, false) ?: DefaultAudioSink.Builder(context).build()
}
