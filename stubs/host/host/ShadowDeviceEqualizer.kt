// Stand-in for the device's audio effects, on Robolectric's AudioEffect: the app has control of
// its effects, and the equalizer has five flat bands from -15 to +15 dB at a phone's usual centres.
package host

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioEffect

@Implements(AudioEffect::class)
open class ShadowDeviceAudioEffect : ShadowAudioEffect() {
    @RealObject
    private lateinit var effect: AudioEffect

    /**
     * Always true here, as if no other client held the effect; on a device, a client of higher
     * priority can take control.
     */
    @Implementation
    protected fun native_hasControl() = true

    override fun native_setEnabled(enabled: Boolean): Int {
        if (enabled) switchedOn += effect else switchedOn -= effect
        return super.native_setEnabled(enabled)
    }

    override fun native_release() {
        switchedOn -= effect
        super.native_release()
    }

    companion object {
        /** The effects that the device applies to its audio output now. */
        val switchedOn = mutableSetOf<AudioEffect>()
    }
}

@Implements(Equalizer::class)
class ShadowDeviceEqualizer : ShadowDeviceAudioEffect() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val read = parameter.duplicate().order(ByteOrder.nativeOrder())
        val answer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (read.getInt(0)) {
            Equalizer.PARAM_NUM_BANDS -> answer.putShort(CENTRES_MILLIHERTZ.size.toShort())
            Equalizer.PARAM_LEVEL_RANGE -> answer.putShort(-1500).putShort(1500)
            Equalizer.PARAM_CENTER_FREQ -> answer.putInt(CENTRES_MILLIHERTZ[read.getInt(4)])
            // Every band starts at 0 dB, and no presets are offered, where devices usually list
            // some.
            Equalizer.PARAM_BAND_LEVEL, Equalizer.PARAM_GET_NUM_OF_PRESETS -> answer.putShort(0)
            else -> return Optional.empty()
        }
        return Optional.of(answer.flip() as ByteBuffer)
    }

    private companion object {
        val CENTRES_MILLIHERTZ = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
    }
}
