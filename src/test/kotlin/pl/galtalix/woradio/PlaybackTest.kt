package pl.galtalix.woradio

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.galtalix.woradio.data.RadioRepository

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun selectingAStationPlaysItAndItPausesResumesAndStops() {
        val app = compose.openAndPlay("Radio Ton")
        assertEquals(2, compose.onAllNodesWithText("Radio Ton").fetchSemanticsNodes().size)
        assertEquals(listOf("pl-ton"), RadioRepository(app.activity).recentIds())
        compose.click("Pauza")
        app.await { compose.shows("Wstrzymano") }
        compose.click("Graj")
        app.await { compose.shows("Gra") }
        compose.click("Stop")
        app.await { !compose.shows("Stop") }
        assertEquals(1, compose.onAllNodesWithText("Radio Ton").fetchSemanticsNodes().size)
        app.close()
    }

    @Test
    fun anUnreachableStreamShowsTheErrorMessage() {
        val app = compose.openApp()
        app.await { compose.shows("Radio Zamknięte") }
        compose.click("Radio Zamknięte")
        app.await { compose.shows("Ta transmisja jest chwilowo niedostępna. Wybierz inną stację.") }
        assertTrue(compose.shows("Wstrzymano"))
        app.close()
    }

    @Test
    fun theSleepTimerStopsPlaybackAtItsDeadlineAndZeroCancelsIt() {
        val app = compose.openAndPlay("Radio Ton")
        val prefs = app.activity.getSharedPreferences(RadioRepository.PREFS, Context.MODE_PRIVATE)
        compose.click("Opcje")
        compose.click("30 min")
        app.settle()
        assertEquals((System.currentTimeMillis() + 30 * 60_000L).toDouble(), prefs.getLong(RadioRepository.KEY_TIMER_DEADLINE, 0).toDouble(), 1_000.0)
        assertTrue(compose.shows("Radio wyłączy się o ", substring = true))
        compose.click("Wyłącz")
        app.settle()
        assertTrue(compose.shows("Wyłącznik nieaktywny."))
        compose.click("15 min")
        app.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        app.await { compose.shows("Wstrzymano") && compose.shows("Wyłącznik nieaktywny.") }
        assertEquals(0L, prefs.getLong(RadioRepository.KEY_TIMER_DEADLINE, 0))
        app.close()
    }
}
