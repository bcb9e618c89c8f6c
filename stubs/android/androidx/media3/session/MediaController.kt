// Stand-in for Media3's MediaController: binds to the session service the way Android does and
// drives the session's player; release unbinds.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/**
 * Every Player call goes straight to the session's player in this process. Media3's controller
 * sends calls through the session, which can refuse commands the controller has not been granted.
 */
class MediaController private constructor(player: Player, private val unbind: () -> Unit) : Player by player {
    override fun release() = unbind()

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val session = (service as? MediaSessionService.SessionBinder)?.session(MediaSession.ControllerInfo())
                    if (session == null) {
                        context.unbindService(this)
                        future.setException(SecurityException("Session rejected the controller"))
                    } else if (!future.set(MediaController(session.player) { context.unbindService(this) })) {
                        context.unbindService(this)
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    future.setException(IllegalStateException("Session service disconnected"))
                }
            }
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.componentName)
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                future.setException(SecurityException("Cannot bind to ${token.componentName}"))
            }
            return future
        }
    }

    companion object {
        @JvmStatic
        fun releaseFuture(future: ListenableFuture<out MediaController>) {
            if (!future.cancel(true) && !future.isCancelled) runCatching { future.get().release() }
        }
    }
}
