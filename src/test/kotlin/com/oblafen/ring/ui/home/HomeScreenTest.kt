/*
 * Drives the home tab through AppNavGraph on a real database, with StandInRing as the connected
 * ring. The first test connects the ring, writes steps, a sleep session, a daily analysis and a
 * sync record straight through the repositories and DAOs, then checks the dashboard texts that
 * follow from those rows. The second loads ring data without history and lets the sync on connect
 * finish. It then checks that a pull to refresh while the link is down is refused by the MAC
 * check. Last, once the ring is connected behind the check and the manual sync cooldown has
 * passed, a pull fetches the history and shows the sleep.
 */
package com.oblafen.ring.ui.home

import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.Routes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.oblafen.ring.data.ble.model.BleConnectionState
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home tab as its route opens it, on a real ring_db and the stand-in ring. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class HomeScreenTest {
    @get:Rule val host = HostRule()
    /**
     * The same address is loaded into StandInRing, connected behind the check and used as the
     * device key of every row written below.
     */
    private val mac = "C1:2B:3C:4D:5E:6F"

    @Test
    fun dashboardShowsTheRingAndStoredData() {
        // The ring without history: what the home shows is what is stored.
        StandInRing.load("""{"name": "Ring R1", "mac": "$mac", "battery": 82, "deviceInfo": {"model": "R1"}}""")
        val app = AppHost.start(host)
        AppHost.connectBehindCheck(app, mac)
        val db = AppDatabase.getInstance(app)
        val user = runBlocking { app.userRepository.getCurrentUser()!! }
        // The writes wait until the device row holds the loaded battery of 82, which the dashboard
        // later shows as "82%".
        AppHost.waitFor("device row") { runBlocking(Dispatchers.IO) { app.deviceRepository.getDevice(mac)?.batteryPercent == 82 } }
        val now = System.currentTimeMillis()
        // sleepDate is set to this key so the session belongs to today, while the analysis below
        // is dated one day earlier.
        val today = app.appDateProvider.currentDateKey.value
        runBlocking(Dispatchers.IO) {
            // A record running from one hour ago to fifty minutes ago; its 4_321 and 150 are what
            // the dashboard shows as "4321" and "150 kcal".
            app.healthRepository.upsertSteps(listOf(ActivityRecordEntity("", null, user.userId, mac, now - 3_600_000, now - 3_000_000,
                4_321, 3_000, 150, "device_history", createdAt = 1, updatedAt = 1)))
            // Nine hours ago to two hours ago is seven hours, matching the 420 minutes shown as
            // "7h 0m"; the 120 and 240 minutes appear as "Deep 2h · Light 4h".
            app.healthRepository.upsertSleepSessions(listOf(SleepSessionEntity("n1", null, user.userId, mac, now - 9 * 3_600_000L,
                now - 2 * 3_600_000L, 420, 120, 240, 60, 0, "device_history", createdAt = 1, updatedAt = 1, sleepDate = today.value)), emptyList())
            // The score of 86 and the first summary line become the "86" and "AI insight: Slept
            // well" texts; the user id is stored here as a string.
            db.dailyAnalysisDao().insert(DailyAnalysisEntity(userId = user.userId.toString(), deviceId = mac, metricType = "health_summary",
                analysisDate = today.plusDays(-1).value, score = 86, status = "good", resultJson = """{"summary": ["Slept well"]}""",
                createdAt = now, updatedAt = now))
            // A steps sync that succeeded one minute ago produces the "Updated … ago" text
            // asserted at the end.
            db.dataSyncRecordDao().insertIfAbsent(DataSyncRecordEntity("$mac:steps", mac, "steps", lastSuccessAt = now - 60_000, createdAt = now, updatedAt = now))
        }
        val activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        AppHost.waitForTexts("Connected", "82%", "86", "AI insight: Slept well", "80", "7h 0m", "Deep 2h · Light 4h", "4321", "150 kcal")
        val texts = ScreenTools.texts(activity)
        assertTrue(texts.toString(), texts.any { it.startsWith("Updated") && it.endsWith("ago") })
    }

    @Test
    fun pullToRefreshReconnectsOnlyPastTheCheckAndSyncsStepsAndSleep() {
        // The ring first without history: after the sync on connect finds nothing, a pull may sync again after 15 s.
        val sample = JSONObject(File(System.getProperty("ring.data")).readText())
        // A copy without "history" is loaded, and sample itself stays whole for the reload after
        // the link drops.
        StandInRing.load(JSONObject(sample.toString()).apply { remove("history") }.toString())
        val app = AppHost.start(host)
        val activity = AppHost.show {
            AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository, startDestination = Routes.Home.route)
        }
        AppHost.connectBehindCheck(app, mac)
        AppHost.waitForTexts("3200", "Connected")
        AppHost.waitFor("sync on connect") { !app.syncCoordinator.isSyncing.value }
        // The cooldown checked further down is counted from this moment, taken only after the sync
        // on connect has finished.
        val synced = System.currentTimeMillis()
        // The link drops and the ring has new history: the pull's reconnect meets the MAC check, which refuses.
        StandInRing.dropConnection()
        AppHost.waitFor("link down") { app.bleClient.connectionState.value !is BleConnectionState.Connected }
        StandInRing.load(sample.toString())
        val codes = mutableListOf<Int>()
        // Every connection state code emitted from here on is recorded, so the refused reconnect
        // can be checked for code 5 below.
        app.appScope.launch { app.connectStateFlow.collect { codes += it } }
        AppHost.swipeDown(activity)
        AppHost.waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "当前戒指未完成授权，请联系客服" }
        // The extra idle time lets a late reconnect attempt show up before the two negative
        // checks.
        ScreenTools.idle(3000)
        assertFalse(codes.toString(), 5 in codes)
        assertFalse(app.bleClient.connectionState.value is BleConnectionState.Connected)

        // Connected from behind the check, a pull syncs steps, activity and sleep from the ring.
        AppHost.connectBehindCheck(app, mac)
        // The newly loaded history has not been synced yet, so the sleep text is still absent
        // before the pull.
        assertFalse(ScreenTools.texts(activity).contains("7h 0m"))
        // Waits one second beyond the 15 s named above, counted from the end of the first sync, so
        // the pull is not held back by the cooldown.
        AppHost.waitFor("manual sync cooldown") { System.currentTimeMillis() - synced > 16_000 }
        AppHost.swipeDown(activity)
        // Both history requests must reach StandInRing before the synced values are looked for on
        // screen.
        AppHost.waitFor("pull sync") { StandInRing.sent().containsAll(listOf("healthHistoryData(1282)", "healthHistoryData(1284)")) }
        AppHost.waitForTexts("3200", "7h 0m")
    }
}
