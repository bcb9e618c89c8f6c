// Stand-in for Media3's Player interface: the members and listener callbacks this project uses.
package androidx.media3.common

/**
 * Declares only a small subset of Media3's Player members and listener callbacks; the real
 * interface also covers seeking, repeat modes and playlists.
 */
interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
        fun onAudioSessionIdChanged(audioSessionId: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    val isPlaying: Boolean
    val playbackState: Int
    val currentMediaItem: MediaItem?
    var volume: Float

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun clearMediaItems()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
    }
}
