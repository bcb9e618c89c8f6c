// The host that stands in for Android here: starts the stub server with the sample data in stubs/,
// opens MainActivity under Robolectric the way Android would (created and resumed,
// RadioPlaybackService created, its binder handed to bindService, started-service intents
// delivered to it) and draws its content with Compose's desktop ui-test.
package host

import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.media3.session.MediaSessionService
import java.io.File
import java.net.Socket
import java.security.KeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.galtalix.woradio.MainActivity
import pl.galtalix.woradio.playback.RadioPlaybackService

class HostedApp(private val compose: ComposeContentTestRule) {
    private val app = RuntimeEnvironment.getApplication()
    private val serviceController = Robolectric.buildService(RadioPlaybackService::class.java).create()
    private val service: RadioPlaybackService = serviceController.get()
    private val activityController = run {
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // bindService for this component hands over this one binder of the already created
        // service, with no onBind call for each binding as Android would make.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioPlaybackService::class.java), binder)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity = activityController.get()
    private var startId = 0

    init {
        // The device holds the signature of the installed app: the key that signs its updates.
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub/release.p12").inputStream().use { load(it, "stubpass".toCharArray()) } }
        val signatures = arrayOf(Signature(keys.getCertificate("release").encoded))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            this.signatures = signatures
            // Both the old signatures field and signingInfo carry the same single certificate, so
            // code reading either API sees it.
            signingInfo = ShadowArchivePackageManager.signingInfo(signatures)
        }
        compose.setContent { activity.content!!() }
        settle()
    }

    /** Runs what the main looper holds, hands started-service intents to the service, then lets Compose settle. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents reach onStartCommand only here, when settle runs, in order, with flags 0 and
            // ids counted from 1. Android delivers them by itself on the main thread.
            service.onStartCommand(intent, 0, ++startId)
            looper.idle()
        }
        compose.waitForIdle()
    }

    /** Settles until the condition holds, for at most the given time. */
    fun await(timeoutMillis: Long = 45_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            settle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms; the screen shows ${texts()}" }
            Thread.sleep(50)
        }
    }

    /** The texts on the screen, in the order of the semantics tree. */
    fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    fun close() {
        activityController.pause().stop().destroy()
        serviceController.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        private var server: Process? = null

        /** Starts the stub server (stubs/server) on port 443 unless it already answers there. */
        fun startServer() {
            if (serverAnswers()) return
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(
                java, "stubs/server/StubServer.java", "target/stub/stub.p12", "stubpass",
                "stubs/data/stations.json", "target/stub/streams", "target/stub/update.apk"
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/stub/server.log"))).start()
            Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
            repeat(300) {
                if (serverAnswers()) return
                Thread.sleep(100)
            }
            error("The stub server did not start; see target/stub/server.log")
        }

        fun stopServer() {
            server?.destroyForcibly()?.waitFor()
            server = null
        }

        private fun serverAnswers() = runCatching { Socket("updates.example", 443).close() }.isSuccess
    }
}
