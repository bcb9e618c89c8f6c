/*
 * Opens the app through openApp under Robolectric, checks that the label and the mark of every
 * Screen entry are on screen and that one status text is absent, then closes the app.
 */
package pl.galtalix.woradio

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun startShowsTheFourScreensWithTheControllerConnected() {
        val app = compose.openApp()
        Screen.entries.forEach {
            compose.onNodeWithText(it.label).assertExists()
            compose.onNodeWithText(it.mark).assertExists()
        }
        compose.onNodeWithText("Łączę z odtwarzaczem…").assertDoesNotExist()
        app.close()
    }
}
