// Stand-in for Media3's MediaItem: id, stream URI and metadata.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(
    val mediaId: String,
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
) {
    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var mediaId = ""
        private var uri: String? = null
        private var metadata = MediaMetadata.Builder().build()

        fun setMediaId(value: String) = apply { mediaId = value }
        fun setUri(value: String) = apply { uri = value }
        /**
         * Drops the MIME type, which Media3 keeps in the item's local configuration.
         */
        fun setMimeType(value: String?) = this
        fun setMediaMetadata(value: MediaMetadata) = apply { metadata = value }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(Uri.parse(it)) }, metadata)
    }
}
