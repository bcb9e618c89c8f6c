// Stand-in for Media3's MediaSessionService: its binder gives a bound controller the session that
// onGetSession returns.
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = SessionBinder()

    /**
     * This binder is handed out for any intent, while Media3's onBind answers only its service
     * interfaces.
     */
    internal inner class SessionBinder : Binder() {
        fun session(controllerInfo: MediaSession.ControllerInfo) = onGetSession(controllerInfo)
    }

    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService"
    }
}
