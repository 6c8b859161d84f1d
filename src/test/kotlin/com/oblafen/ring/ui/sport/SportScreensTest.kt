package com.oblafen.ring.ui.sport

import androidx.activity.ComponentActivity
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.RingApp
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.Routes
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sport screens as the app opens them (home → sport), on a real ring_db and the stand-in ring. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class SportScreensTest {
    @get:Rule val host = HostRule()
    private val mac = "C1:2B:3C:4D:5E:6F"
    private lateinit var app: RingApp
    private lateinit var activity: ComponentActivity

    private fun texts() = ScreenTools.texts(activity)
    private fun waitText(text: String) = try { AppHost.waitFor("\"$text\"") { text in texts() } } catch (e: AssertionError) {
        throw AssertionError("${e.message}; shown: ${texts()}; ring: ${StandInRing.sent()}")
    }
    private fun tap(text: String) { waitText(text); ScreenTools.clickText(activity, text) }

    /** The home tab, then its activity card opens the sport home. */
    private fun openSportHome(connect: Boolean = true) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        app = AppHost.start()
        if (connect) AppHost.connectBehindCheck(app, mac)
        // The read of the ring's info after connecting is over before the activity brings the app to the foreground
        if (connect) AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
        activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        tap("Steps")
        waitText("Workout")
    }

    /** Run, Indoor, Start: the live screen once the ring has started the session. */
    private fun startIndoorRun(): String {
        openSportHome()
        tap("Run"); tap("Indoor run"); tap("Start")
        waitText("Hold to end")
        return app.sportController.value!!.activeSession.value!!.sessionId
    }

    @Test
    fun choosingASportStartsItOnTheRing() {
        val id = startIndoorRun()
        assertTrue(StandInRing.sent().toString(), "appRunMode(1,14)" in StandInRing.sent())
        val row = runBlocking(Dispatchers.IO) { app.sportRepository.getSession(id)!! }
        assertEquals("indoor_run", row.sportType)
        assertTrue("Indoor run" in texts())
    }
}
