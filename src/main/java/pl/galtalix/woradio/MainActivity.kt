/*
 * Connects the activity to RadioPlaybackService through a MediaController that is built
 * asynchronously, and copies the player's state into Compose state fields that RadioApp reads. The
 * player listener and the connection callback both go through syncPlayerState, so the playing,
 * buffering and current-station fields are always re-read from the controller and never set
 * directly by the UI callbacks. The UI callbacks send commands to the controller. While the
 * controller is still null, station selection only sets an error message. onDestroy detaches the
 * listener and then releases the future.
 */
package pl.galtalix.woradio

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import pl.galtalix.woradio.data.RadioRepository
import pl.galtalix.woradio.model.Station
import pl.galtalix.woradio.playback.RadioPlaybackService

class MainActivity : ComponentActivity() {
    /**
     * Kept so onDestroy can release it.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    /**
     * Null until the future succeeds. Because it is Compose state, setting it recomposes RadioApp
     * with isControllerReady true.
     */
    private var controller: MediaController? by mutableStateOf(null)
    /**
     * Empty when no media item is loaded, because syncPlayerState uses orEmpty.
     */
    private var currentStationId by mutableStateOf("")
    private var currentStationName by mutableStateOf("")
    private var isPlaying by mutableStateOf(false)
    private var isBuffering by mutableStateOf(false)
    /**
     * Null means no message. It is set on connection failure, on player errors and on a selection
     * made before connecting, and cleared by a new selection, a toggle or a stop.
     */
    private var playerError by mutableStateOf<String?>(null)

    /**
     * Every callback re-reads the full state instead of using its argument, so the fields stay
     * consistent whichever event fired.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) = syncPlayerState()
        override fun onPlaybackStateChanged(playbackState: Int) = syncPlayerState()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = syncPlayerState()
        override fun onPlayerError(error: PlaybackException) {
            // This message stays after the sync below and is cleared only by a later user action.
            playerError = "Ta transmisja jest chwilowo niedostępna. Wybierz inną stację."
            syncPlayerState()
        }
    }

    private fun syncPlayerState() {
        // Does nothing before the controller has connected.
        val active = controller ?: return
        isPlaying = active.isPlaying
        // Buffering is tracked separately because isPlaying reports false while the player is
        // buffering.
        isBuffering = active.playbackState == Player.STATE_BUFFERING
        currentStationId = active.currentMediaItem?.mediaId.orEmpty()
        currentStationName = active.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repo = RadioRepository(applicationContext)
        val token = SessionToken(this, ComponentName(this, RadioPlaybackService::class.java))
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        controllerFuture.addListener({
            // Runs only after the future completes, so get() does not block here. A failed
            // connection throws, and runCatching routes it to onFailure.
            runCatching { controllerFuture.get() }.onSuccess {
                controller = it
                it.addListener(playerListener)
                // The initial sync is needed because the listener reports only later changes.
                syncPlayerState()
            }.onFailure {
                playerError = "Nie można połączyć z odtwarzaczem. Uruchom aplikację ponownie."
            }
        }, ContextCompat.getMainExecutor(this))

        setContent {
            // Stop also clears the media items. The sleep timer goes to the service as an intent
            // with a minutes extra, not through the controller.
            RadioApp(
                repository = repo,
                isControllerReady = controller != null,
                currentStationId = currentStationId,
                currentStationName = currentStationName,
                isPlaying = isPlaying,
                isBuffering = isBuffering,
                playerError = playerError,
                onStationSelected = { station ->
                    val active = controller ?: run {
                        playerError = "Odtwarzacz jeszcze się łączy. Spróbuj ponownie."
                        // Leaves only this lambda, so no media item is built or played.
                        return@RadioApp
                    }
                    playerError = null
                    val itemBuilder = MediaItem.Builder()
                        .setMediaId(station.id)
                        .setUri(station.streamUrl)
                        .setMediaMetadata(MediaMetadata.Builder().setTitle(station.name).build())

                    if (station.isHls || station.streamUrl.contains(".m3u8", ignoreCase = true)) {
                        // Set when the flag is true or when ".m3u8" appears anywhere in the URL in
                        // any case. For example, ".../live.M3U8?x=1" matches.
                        itemBuilder.setMimeType("application/x-mpegURL")
                    }

                    val item = itemBuilder.build()
                    active.setMediaItem(item)
                    active.prepare()
                    active.play()
                    repo.rememberPlayed(station.id)
                },
                onTogglePlayback = {
                    val current = controller
                    if (current != null) {
                        playerError = null
                        // Decided by the controller's live isPlaying, so a stream that is still
                        // buffering gets play() again.
                        if (current.isPlaying) current.pause() else current.play()
                    }
                },
                onStop = {
                    controller?.stop()
                    controller?.clearMediaItems()
                    playerError = null
                },
                onSleepTimer = { minutes ->
                    val intent = Intent(this, RadioPlaybackService::class.java)
                        .setAction(RadioPlaybackService.ACTION_SET_SLEEP_TIMER)
                        .putExtra("minutes", minutes)
                    startService(intent)
                }
            )
        }
    }

    override fun onDestroy() {
        // Detached first so no callback writes state after destruction.
        controller?.removeListener(playerListener)
        // Release works whether or not the connection has finished.
        if (::controllerFuture.isInitialized) MediaController.releaseFuture(controllerFuture)
        // Nulled so any later callback treats the player as disconnected.
        controller = null
        super.onDestroy()
    }
}
