package com.oblafen.ring.ui.health

import android.os.SystemClock
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.Routes
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The ECG measure screen as its route opens it: the wearing guide, a 30 s recording from the stand-in ring, saved, then its result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class EcgScreensTest {
    @get:Rule val host = HostRule()

    @Test
    fun aRecordingIsSavedAndShownWithItsReport() {
        val app = AppHost.start()
        // An empty activity brings the app to the foreground before the ring connects (see HealthMeasureTest): the
        // screen reads the ring's device id as it opens.
        AppHost.show { }
        HealthMeasureTest.connectCalibratedRing(app)
        val screen = HealthMeasureTest.openMainScreen(app, Routes.EcgMeasure.createRoute())
        // The first Start shows the wearing guide; its confirm with "Don't show again" ticked starts the recording.
        ScreenTools.clickText(screen, "Start")
        HealthMeasureTest.waitShown(screen, "wearing guide") { "Wearing guide" in it }
        assertFalse(app.bleClient.ecgController.state.value.isMeasuring)
        ScreenTools.clickText(screen, "Don't show again")
        ScreenTools.clickText(screen, "Confirm")
        AppHost.waitFor("recording") { app.bleClient.ecgController.state.value.isMeasuring }
        // The screen stops the recording after 30 s of its clock; the wall clock (the recording's length) keeps pace.
        val end = SystemClock.uptimeMillis() + 40_000
        while ("The recording is being analysed." !in ScreenTools.texts(screen) && SystemClock.uptimeMillis() < end) { ScreenTools.idle(16); Thread.sleep(16) }
        val texts = ScreenTools.texts(screen)
        assertTrue("$texts ${StandInRing.sent()}", texts.containsAll(listOf("Analysing", "The recording is being analysed.", "73", "44", "119/77")))
        assertTrue(StandInRing.sent().toString(), "appEcgTestEnd()" in StandInRing.sent())
        val record = AppHost.io { AppDatabase.getInstance(app).ecgRecordDao().getRecent(app.userRepository.currentUser.value!!.userId, HealthMeasureTest.MAC, 5) }.single()
        assertEquals(30, record.durationSeconds)
        assertTrue(File(app.filesDir, record.waveformJsonPath!!).readText().startsWith("["))
        assertTrue(File(app.filesDir, record.chartImagePath!!).length() > 0)
        // Retry opens the measure screen afresh.
        ScreenTools.clickText(screen, "Retry")
        HealthMeasureTest.waitShown(screen, "measure screen") { "Start" in it && "0 / 30 s" in it }
        // The next Start records at once.
        ScreenTools.clickText(screen, "Start")
        AppHost.waitFor("recording again") { app.bleClient.ecgController.state.value.isMeasuring }
        assertFalse("Wearing guide" in ScreenTools.texts(screen))
    }
}
