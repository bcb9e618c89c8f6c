// The start: opens the app in its host with the stub server, draws the screen once the catalog has
// loaded, writes it to target/app-screen.png and prints the texts on it.
package host

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun start() {
        HostedApp.startServer()
        val app = HostedApp(compose)
        // A device shows the screen at once; here it is drawn only after the loading text has
        // gone, after at most 45 s.
        app.await { "Pobieram listę stacji…" !in app.texts() }
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", File("target/app-screen.png"))
        println("Screen written to target/app-screen.png; its texts:")
        app.texts().forEach { println("  $it") }
    }
}
