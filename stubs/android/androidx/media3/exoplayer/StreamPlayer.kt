// Stand-in for ExoPlayer's playback engine: opens the item's URI over HTTP(S), plays 16-bit PCM
// WAV at the stream's pace into the audio sink, turns ICY StreamTitle metadata into MediaMetadata
// title changes and reports to its listeners on the main looper.
package androidx.media3.exoplayer

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.audio.AudioSink
import java.io.DataInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

internal class StreamPlayer(context: Context, private val sink: AudioSink) : ExoPlayer {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Player.Listener>()
    private val loader = Executors.newSingleThreadExecutor { Thread(it, "StreamPlayer").apply { isDaemon = true } }
    @Volatile private var generation = 0
    @Volatile private var playWhenReady = false
    @Volatile private var connection: HttpURLConnection? = null

    override val audioSessionId = context.getSystemService(AudioManager::class.java).generateAudioSessionId()
    /**
     * Stored but never applied to the sink, whereas ExoPlayer scales its audio output by the
     * volume.
     */
    override var volume = 1f
    override var currentMediaItem: MediaItem? = null
        private set
    override var playbackState = Player.STATE_IDLE
        private set
    override val isPlaying get() = playbackState == Player.STATE_READY && playWhenReady

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun setMediaItem(mediaItem: MediaItem) {
        // Returns to idle, so prepare must be called again. ExoPlayer keeps a prepared player
        // going with the new item.
        halt()
        currentMediaItem = mediaItem
        notify { it.onMediaItemTransition(mediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }

    override fun prepare() {
        // With no item this returns and stays idle, whereas ExoPlayer's prepare on an empty
        // playlist moves to STATE_ENDED.
        val uri = currentMediaItem?.localConfiguration?.uri ?: return
        if (playbackState != Player.STATE_IDLE) return
        val run = ++generation
        setState(Player.STATE_BUFFERING)
        loader.execute { load(run, uri.toString()) }
    }

    override fun play() = setPlayWhenReady(true)
    override fun pause() = setPlayWhenReady(false)
    override fun stop() = halt()

    override fun clearMediaItems() {
        // Ends in STATE_IDLE, whereas ExoPlayer moves a prepared player to STATE_ENDED when its
        // playlist is cleared.
        halt()
        if (currentMediaItem == null) return
        currentMediaItem = null
        notify { it.onMediaItemTransition(null, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }

    override fun release() {
        halt()
        listeners.clear()
        loader.execute { sink.reset() }
        loader.shutdown()
    }

    /** Ends the current load, if any, and returns to idle. */
    private fun halt() {
        generation++
        connection?.disconnect()
        setState(Player.STATE_IDLE)
    }

    private fun setPlayWhenReady(value: Boolean) {
        val was = isPlaying
        playWhenReady = value
        if (was != isPlaying) isPlaying.let { now -> notify { it.onIsPlayingChanged(now) } }
    }

    private fun setState(state: Int) {
        if (state == playbackState) return
        val was = isPlaying
        playbackState = state
        notify { it.onPlaybackStateChanged(state) }
        if (was != isPlaying) isPlaying.let { now -> notify { it.onIsPlayingChanged(now) } }
    }

    private fun notify(event: (Player.Listener) -> Unit) {
        main.post { listeners.forEach(event) }
    }

    /** Runs on the main looper unless the load that asks for it has been ended meanwhile. */
    private fun fromLoad(run: Int, action: () -> Unit) {
        main.post { if (run == generation) action() }
    }

    private fun load(run: Int, address: String) {
        try {
            val http = (URL(address).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Icy-MetaData", "1")
            }
            connection = http
            if (run != generation) return
            if (http.responseCode !in 200..299) throw IOException("HTTP ${http.responseCode}")
            val input = DataInputStream(IcyStream(http.inputStream.buffered(), http.getHeaderFieldInt("icy-metaint", 0)) { title ->
                fromLoad(run) { notify { it.onMediaMetadataChanged(MediaMetadata.Builder().setTitle(title).build()) } }
            })
            val format = readWavHeader(input)
            sink.configure(format)
            fromLoad(run) { setState(Player.STATE_READY) }
            val frame = format.channelCount * 2
            val chunk = ByteArray(maxOf(format.sampleRate / 20, 1) * frame)
            while (run == generation) {
                if (!playWhenReady) {
                    Thread.sleep(20)
                    continue
                }
                val read = input.readNBytes(chunk, 0, chunk.size) / frame * frame
                if (read <= 0) break
                sink.handleBuffer(ByteBuffer.wrap(chunk, 0, read).order(ByteOrder.LITTLE_ENDIAN))
                // Sleeping for the chunk's duration plays the stream at its real pace.
                Thread.sleep(read * 1000L / (format.sampleRate.toLong() * frame))
            }
            if (run == generation) {
                sink.playToEndOfStream()
                fromLoad(run) { setState(Player.STATE_ENDED) }
            }
        } catch (error: Exception) {
            fromLoad(run) {
                setState(Player.STATE_IDLE)
                notify { it.onPlayerError(PlaybackException(error.message, error)) }
            }
        } finally {
            connection?.disconnect()
            connection = null
            sink.flush()
        }
    }

    private fun readWavHeader(input: DataInputStream): AudioProcessor.AudioFormat {
        val riff = ByteArray(12).also(input::readFully)
        if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" || String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") {
            throw IOException("Not a WAV stream")
        }
        var format: AudioProcessor.AudioFormat? = null
        while (true) {
            val id = String(ByteArray(4).also(input::readFully), Charsets.US_ASCII)
            val size = Integer.reverseBytes(input.readInt())
            when (id) {
                "fmt " -> {
                    val fmt = ByteBuffer.wrap(ByteArray(size).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
                    // Only 16-bit PCM in a WAV container plays, and other streams fail through
                    // onPlayerError, whereas ExoPlayer reads many formats.
                    if (fmt.getShort(0).toInt() != 1 || fmt.getShort(14).toInt() != 16) throw IOException("Not 16-bit PCM")
                    format = AudioProcessor.AudioFormat(fmt.getInt(4), fmt.getShort(2).toInt(), C.ENCODING_PCM_16BIT)
                }
                "data" -> return format ?: throw IOException("No fmt chunk before data")
                else -> input.skipNBytes(size.toLong() + (size and 1))
            }
        }
    }

    /** Strips ICY metadata blocks, sent every metaint bytes, and hands on each new StreamTitle. */
    private class IcyStream(input: InputStream, private val metaint: Int, private val onTitle: (String) -> Unit) : FilterInputStream(input) {
        private var untilMetadata = metaint
        private var title: String? = null

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (metaint <= 0) return super.read(b, off, len)
            if (untilMetadata == 0) {
                val length = `in`.read()
                if (length < 0) return -1
                val text = String(`in`.readNBytes(length * 16), Charsets.UTF_8)
                Regex("StreamTitle='(.*?)';").find(text)?.groupValues?.get(1)?.takeIf { it != title }?.let {
                    title = it
                    onTitle(it)
                }
                untilMetadata = metaint
            }
            val read = super.read(b, off, minOf(len, untilMetadata))
            if (read > 0) untilMetadata -= read
            return read
        }
    }
}
