package com.oblafen.ring.ui.health

import androidx.activity.ComponentActivity
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.Routes
import com.yucheng.ycbtsdk.StandInRing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The AI health report of the app's own daily analysis as home opens it, stepping between days and opening a metric's detail, on a real ring_db. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class AiReportScreenTest {
    @get:Rule val host = HostRule()
    private val mac = "C1:2B:3C:4D:5E:6F"
    private lateinit var app: RingApp
    private lateinit var activity: ComponentActivity

    private fun texts() = ScreenTools.texts(activity)
    private fun waitText(text: String) = try { AppHost.waitFor("\"$text\"") { texts().any { text in it } } } catch (e: AssertionError) {
        throw AssertionError("${e.message}; shown: ${texts()}")
    }
    private fun tap(text: String) { waitText(text); ScreenTools.clickText(activity, texts().first { text in it }) }

    @Test
    fun reportStepsBetweenDaysAndOpensTheHeartRateDetail() {
        StandInRing.load("""{"name": "Ring R1", "mac": "$mac", "battery": 82, "deviceInfo": {"model": "R1"},
            "functions": ["isHasHeartRate", "isHasBloodOxygen", "isHasTestTemp", "isHasSleep", "isHasStepCount"]}""")
        app = AppHost.start()
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        val yesterday = app.appDateProvider.currentDateKey.value.plusDays(-1)
        // Two days whose analysis window (06:00 of the next day) is open at any time of day.
        val day = yesterday.plusDays(-1)
        val before = day.plusDays(-1)
        val hour = 3_600_000L
        // Two days of readings, each closed by the next day's; the sync after the connect runs the app's daily analysis.
        runBlocking(Dispatchers.IO) {
            val repo = app.healthRepository
            for ((day, steps) in listOf(before to 3_000, day to 9_000)) {
                val d0 = app.appDateProvider.startOfDay(day)
                val times = (8..20).map { d0 + it * hour } + (d0 + 33 * hour)
                repo.upsertHeartRates(times.map { HeartRateEntity("", null, u, mac, it, 77, 0, "device_history", createdAt = 1, updatedAt = 1) })
                repo.upsertBloodOxygen(times.map { BloodOxygenEntity("", null, u, mac, it, 98, 0, "device_history", createdAt = 1, updatedAt = 1) })
                repo.upsertTemperature(times.map { TemperatureEntity("", null, u, mac, it, 36.5f, 0, "device_history", createdAt = 1, updatedAt = 1) })
                repo.upsertSteps(listOf(ActivityRecordEntity("", null, u, mac, d0 + 12 * hour, d0 + 12 * hour + 60_000, steps, steps / 2, steps / 20,
                    "device_history", createdAt = 1, updatedAt = 1)))
            }
        }
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
        activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        tap("AI insight")
        waitText(yesterday.value)
        // The analysis' advice of each day: the heart rate of the one, the activity of the day before it.
        val d = day.toLocalDate()
        tap(String.format("%02d-%02d", d.monthValue, d.dayOfMonth))
        waitText(day.value); waitText("9,000 steps"); waitText("Your daytime heart rate was normal.")
        val local = before.toLocalDate()
        tap(String.format("%02d-%02d", local.monthValue, local.dayOfMonth))
        waitText(before.value); waitText("Your activity today was low.")
        tap(String.format("%02d-%02d", d.monthValue, d.dayOfMonth))
        waitText("9,000 steps")
        tap("Heart rate")
        // The heart-rate detail opens on the report's day, with that day's reading.
        waitText("Average"); waitText("77")
        assertTrue(texts().toString(), "AI health report" !in texts())
        // The other cards open their metric's detail too.
        for ((card, detail) in listOf("Sleep" to "Total sleep", "Blood oxygen" to "About blood oxygen", "Temperature" to "Week")) {
            activity.onBackPressedDispatcher.onBackPressed()
            waitText("9,000 steps")
            tap(card)
            waitText(detail)
        }
    }

    @Test
    fun sleepCardOpensTheNightItShows() {
        StandInRing.load("""{"name": "Ring R1", "mac": "$mac", "battery": 82, "deviceInfo": {"model": "R1"}, "functions": ["isHasSleep"]}""")
        app = AppHost.start()
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        val today = app.appDateProvider.currentDateKey.value
        // The night ending on the report's day (yesterday) and the one ending today, which the report pairs with it.
        runBlocking(Dispatchers.IO) {
            for ((date, minutes) in listOf(today.plusDays(-1) to 390, today to 440)) {
                val end = app.appDateProvider.startOfDay(date) + 7 * 3_600_000L
                app.healthRepository.upsertSleepSessions(listOf(SleepSessionEntity("n$date", null, u, mac, end - minutes * 60_000L, end,
                    minutes, 100, 280, 60, 0, "device_history", createdAt = 1, updatedAt = 1, sleepDate = date.value)), emptyList())
            }
        }
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
        activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        tap("AI insight")
        waitText("7h 20m")
        tap("Sleep")
        // The detail opens on today with the card's night, not on the report's day (6 h 30 min).
        AppHost.waitFor("7 h 20 min") { texts().dropWhile { it != "Total sleep" }.take(5) == listOf("Total sleep", "7", "h", "20", "min") }
    }
}
