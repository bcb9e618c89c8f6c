package pl.galtalix.woradio

import android.content.Context
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import host.HostedApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.galtalix.woradio.data.RadioRepository

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule
    val compose = createComposeRule()

    private fun HostedApp.stationNames() = texts().filter { it.startsWith("Radio ") }

    @Test
    fun theCatalogShowsThePlayablePolishStationsOfTheDirectory() {
        val app = compose.openApp()
        app.await { compose.shows("Radio Ton") }
        assertEquals(listOf("Radio Ton", "Radio Mowa", "Radio Zamknięte"), app.stationNames())
        app.close()
    }

    @Test
    fun theStarPutsAStationIntoFavourites() {
        val app = compose.openApp()
        app.await { compose.shows("Radio Mowa") }
        compose.onAllNodesWithText("☆")[1].performClick()
        compose.click("Ulubione")
        app.settle()
        assertEquals(listOf("Radio Mowa"), app.stationNames())
        app.close()
    }

    @Test
    fun recentsListTheNewestFirst() {
        val app = compose.openApp()
        app.await { compose.shows("Radio Mowa") }
        compose.click("Radio Ton")
        compose.click("Radio Mowa")
        compose.click("Ostatnie")
        app.settle()
        assertEquals(listOf("Małopolskie", "Mazowieckie"), app.texts().filter { " · " in it }.map { it.substringBefore(" · ") })
        app.close()
    }

    @Test
    fun theDarkModeSwitchIsStoredAndTheThemeFollows() {
        val app = compose.openApp()
        compose.click("Opcje")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.settle()
        assertTrue(RadioRepository(app.activity).darkMode())
        assertTrue(compose.onRoot().captureToImage().toPixelMap()[5, 760].luminance() < 0.2f)
        app.close()
    }

    @Test
    fun aStoredDarkModeHoldsAtTheNextStart() {
        RadioRepository(RuntimeEnvironment.getApplication()).setDarkMode(true)
        val app = compose.openApp()
        compose.click("Opcje")
        compose.onAllNodes(isToggleable()).onFirst().assertIsOn()
        app.close()
    }

    @Test
    fun aRefreshThatFailsOnEveryMirrorShowsItsMessage() {
        HostedApp.stopServer()
        val app = HostedApp(compose)
        app.await { compose.shows("Nie można pobrać listy polskich stacji") }
        assertFalse(compose.shows("Radio Ton"))
        app.close()
    }

    @Test
    fun aFreshCacheShowsWithoutAskingTheDirectory() {
        HostedApp.stopServer()
        val context = RuntimeEnvironment.getApplication()
        File(context.filesDir, "polish_stations.json").writeText(
            """[{"stationuuid":"c","name":"Radio Z Pamięci","url":"https://stream.example/streams/tone.wav","countrycode":"PL"}]"""
        )
        context.getSharedPreferences(RadioRepository.PREFS, Context.MODE_PRIVATE).edit()
            .putLong("directory_fetched_at", System.currentTimeMillis()).commit()
        val app = HostedApp(compose)
        app.await { compose.shows("Radio Z Pamięci") }
        Thread.sleep(1_000)
        app.settle()
        assertFalse(compose.shows("Nie można pobrać listy polskich stacji"))
        app.close()
    }
}
