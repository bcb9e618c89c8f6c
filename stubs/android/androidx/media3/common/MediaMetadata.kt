// Stand-in for Media3's MediaMetadata: the title and artist this project reads.
package androidx.media3.common

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null

        fun setTitle(value: CharSequence?) = apply { title = value }
        fun build() = MediaMetadata(title, null)
    }
}
