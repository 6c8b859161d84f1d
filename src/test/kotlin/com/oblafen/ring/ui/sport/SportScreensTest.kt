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
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.SportRuntimeState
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
    private fun waitText(text: String, ms: Long = 20_000) = try { AppHost.waitFor("\"$text\"", ms) { text in texts() } } catch (e: AssertionError) {
        throw AssertionError("${e.message}; shown: ${texts()}; ring: ${StandInRing.sent()}")
    }
    private fun tap(text: String) { waitText(text); ScreenTools.clickText(activity, text) }

    /** The ring connected as the app does behind the MAC check, and its info read. */
    private fun connect() {
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
    }

    /** The home tab; a ring not connected before connects while the app is in the foreground. */
    private fun openHome() {
        if (!::app.isInitialized) app = AppHost.start()
        val connectAfter = app.deviceRepository.let { runBlocking(Dispatchers.IO) { it.getDevice(mac) } } == null
        activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        if (connectAfter) connect()
    }

    /** Home's activity card opens the sport home. */
    private fun openSportHome() {
        openHome()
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

    private fun realData(steps: Int, seconds: Int) = StandInRing.sendRealData(1549,
        mapOf("heartRate" to 120, "sportSteps" to steps, "sportCalories" to steps / 20, "sportDistance" to steps, "recordTime" to seconds))

    @Test
    fun choosingASportStartsItOnTheRing() {
        val id = startIndoorRun()
        assertTrue(StandInRing.sent().toString(), "appRunMode(1,14)" in StandInRing.sent())
        val row = runBlocking(Dispatchers.IO) { app.sportRepository.getSession(id)!! }
        assertEquals("indoor_run", row.sportType)
        assertTrue("Indoor run" in texts())
    }

    @Test
    fun theLiveScreenShowsTheRingsDataPausesResumesAndEndsOnAHeldPress() {
        val id = startIndoorRun()
        val session = { runBlocking(Dispatchers.IO) { app.sportRepository.getSession(id)!! } }
        // The ring's two sport packets: heart rate 112, 85 steps, 4 kcal at the second.
        AppHost.waitFor("realtime data") { texts().containsAll(listOf("112", "85", "4")) }
        tap("Pause")
        waitText("Resume")
        AppHost.waitFor("pause on the ring") { app.sportController.value!!.runtimeState.value == SportRuntimeState.PAUSED }
        assertTrue(session().pauseConfirmed)
        realData(88, 2) // the ring counts on while paused
        waitText("88")
        tap("Resume")
        waitText("Pause")
        AppHost.waitFor("resumed on the ring") { app.sportController.value!!.activeSession.value!!.let { !it.pauseDesired && !it.pauseConfirmed } }
        // What the ring counted while paused (5 steps, 1 s up to the first packet after it) is left out of what is stored.
        realData(90, 3)
        waitText("90")
        realData(170, 80)
        waitText("170")
        ScreenTools.clickText(activity, "Hold to end", holdMs = 1_700)
        waitText("Workout summary", 60_000) // the ring stopped, quiet for 5 s, its report released
        val done = session()
        assertEquals("$done", listOf("completed", 165, 79), listOf(done.status, done.steps, done.durationSeconds))
        AppHost.waitFor("the summary's values") { texts().containsAll(listOf("Indoor run", "Duration", "Steps", "165")) }
    }

    /** A workout of today stored by an earlier run of the app: [minutes] long, heart rate 118..165. */
    private fun stored(id: String, type: String, sdk: Int, minutes: Int, meters: Int, kcal: Int, status: String = "completed") {
        val start = app.appDateProvider.startOfDay(app.appDateProvider.currentDateKey.value) + 60_000
        val end = start + minutes * 60_000L
        val user = runBlocking(Dispatchers.IO) { app.userRepository.getCurrentUser()!!.userId }
        val row = SportSessionEntity(id, user, mac, type, sdk, start, end.takeIf { status != "active" }, minutes * 60, meters * 13 / 10,
            meters, kcal, 142, 118, 165, "ring", status, null, null, null, null, createdAt = start, updatedAt = end,
            controlState = if (status == "active") "running" else "stopped")
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).sportSessionDao().upsert(row) }
    }

    @Test
    fun anInterruptedWorkoutIsOfferedForRecoveryAndGoesOnLive() {
        app = AppHost.start()
        connect()
        // Left unfinished by an earlier run of the app; found when the app comes to the foreground.
        stored("sport_left", "outdoor_walk", 16, 20, 1500, 70, status = "active")
        openHome()
        waitText("Unfinished workout")
        tap("Recover")
        waitText("Hold to end")
        assertEquals("sport_left", app.sportController.value!!.activeSession.value!!.sessionId)
        assertTrue("Outdoor walk" in texts())
        assertTrue("Unfinished workout" !in texts())
    }

    @Test
    fun theMonthsRecordsFilterByTypeAndOpenTheirDetail() {
        app = AppHost.start()
        stored("sport_walk", "outdoor_walk", 16, 30, 2400, 150)
        stored("sport_run", "outdoor_run", 15, 25, 4000, 310)
        openSportHome()
        tap("Records")
        waitText("460") // kcal of the month, beside 2 workouts
        assertTrue(texts().containsAll(listOf("2", "OutdoorWalk", "OutdoorRun")))
        tap("Run")
        AppHost.waitFor("run only") { "OutdoorWalk" !in texts() }
        tap("OutdoorRun")
        waitText("Workout summary")
        waitText("Outdoor run")
        assertTrue(texts().toString(), texts().containsAll(listOf("00:25:00", "4.0", "310", "6'15\"", "5200", "142", "118-165")))
    }

    @Test
    fun trendsAverageTheWeeksAndTheMonthsWorkoutCalories() {
        app = AppHost.start()
        stored("sport_run", "outdoor_run", 15, 25, 4000, 420)
        openSportHome()
        tap("Trend")
        val today = app.appDateProvider.currentDateKey.value.toLocalDate()
        waitText("Avg ${420 / today.dayOfWeek.value}")
        tap("Month")
        waitText("Avg ${420 / today.dayOfMonth}")
        assertTrue("%d/%02d".format(today.year, today.monthValue) in texts())
    }
}
