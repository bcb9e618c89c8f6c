// Stand-in for Media3's androidx.media3.common.C: the constants this project reads.
package androidx.media3.common

object C {
    const val ENCODING_PCM_16BIT = 2
}
