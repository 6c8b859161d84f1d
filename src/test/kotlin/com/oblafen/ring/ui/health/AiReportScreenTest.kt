package com.oblafen.ring.ui.health

import androidx.activity.ComponentActivity
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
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

/** The AI health report as home opens it, stepping between days and opening a metric's detail, on a real ring_db. */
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
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
        val u = runBlocking { app.userRepository.getCurrentUser()!!.userId }
        val yesterday = app.appDateProvider.currentDateKey.value.plusDays(-1)
        val before = yesterday.plusDays(-1)
        val t = app.appDateProvider.startOfDay(yesterday) + 10 * 3_600_000L
        runBlocking(Dispatchers.IO) {
            app.healthRepository.upsertHeartRates(listOf(HeartRateEntity("", null, u, mac, t, 77, 1, "manual", createdAt = t, updatedAt = t)))
            val dao = AppDatabase.getInstance(app).dailyAnalysisDao()
            for ((day, text) in listOf(yesterday to "Slept well", before to "Rested little")) {
                dao.insert(DailyAnalysisEntity(userId = u.toString(), deviceId = mac, metricType = "health_summary", analysisDate = day.value,
                    score = 86, status = "good", resultJson = """{"summary": ["$text"]}""", createdAt = t, updatedAt = t))
            }
        }
        activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        tap("AI insight")
        waitText(yesterday.value); waitText("Slept well")
        val local = before.toLocalDate()
        tap(String.format("%02d-%02d", local.monthValue, local.dayOfMonth))
        waitText(before.value); waitText("Rested little")
        val y = yesterday.toLocalDate()
        tap(String.format("%02d-%02d", y.monthValue, y.dayOfMonth))
        waitText("Slept well")
        tap("Heart rate")
        // The heart-rate detail opens on the report's day, with that day's reading.
        waitText("Average"); waitText("77")
        assertTrue(texts().toString(), "AI health report" !in texts())
        // The other cards open their metric's detail too.
        for ((card, detail) in listOf("Sleep" to "Total sleep", "Blood oxygen" to "About blood oxygen", "Temperature" to "Week")) {
            activity.onBackPressedDispatcher.onBackPressed()
            waitText("Slept well")
            tap(card)
            waitText(detail)
        }
    }
}
