// Stand-in for Media3's PlaybackException: why a stream could not be played.
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)
