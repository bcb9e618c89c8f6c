package pl.galtalix.woradio

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import host.HostedApp

/** Opens the app as the host starts it, with the stub server running. */
fun ComposeContentTestRule.openApp(): HostedApp {
    HostedApp.startServer()
    return HostedApp(this)
}

/** Opens the app and selects the station, until the bar says that it plays. */
fun ComposeContentTestRule.openAndPlay(station: String) = openApp().also { app ->
    app.await { shows(station) }
    click(station)
    app.await { shows("Gra") }
}

fun ComposeContentTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeContentTestRule.click(text: String) {
    onAllNodesWithText(text)[0].performClick()
}
