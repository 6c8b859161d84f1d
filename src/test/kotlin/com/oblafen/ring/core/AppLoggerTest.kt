/*
 * Checks AppLogger against files on disk and against its MAC mask. The file test plants a stale
 * log, initializes the logger, writes at three levels and then reads back today's file. It polls
 * for the text because the lines may reach disk a little after the calls return.
 */
package com.oblafen.ring.core

import com.oblafen.ring.core.logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    @Test
    fun writesTodaysFileAndPrunesOldOnes() {
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        // The dated name matches the logger's file pattern, so initialize must delete it even
        // though nothing else touches it.
        val stale = File(dir, "ring_app_2000-01-01_00.log").apply { writeText("old") }

        AppLogger.initialize(context)
        AppLogger.w("Test", "hello file")
        AppLogger.i("SportEngine", "started")
        // Debug lines are dropped in NORMAL mode, so this one must be absent from the file.
        AppLogger.d("Test", "debug line not written in NORMAL mode")

        val path = AppLogger.getLogFilePath()!!
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The file name carries the local date and the suffix _00, for example
        // ring_app_2024-05-03_00.log.
        assertEquals("ring_app_${today}_00.log", File(path).name)
        assertTrue(!stale.exists())
        val text = waitForText(File(path), "started")
        assertTrue(text, text.contains(" W [RingApp] hello file"))
        // The SportEngine tag is shortened to [Sport] inside the line, behind the shared [RingApp]
        // prefix.
        assertTrue(text, text.contains(" I [RingApp] [Sport] started"))
        assertTrue(text, !text.contains("debug line"))
    }

    @Test
    fun masksTheMiddleOfAMac() {
        assertEquals("AA:BB:**:**:EE:FF", AppLogger.maskMac("AA:BB:CC:DD:EE:FF"))
        assertEquals("?", AppLogger.maskMac(null))
    }

    /**
     * Polls up to 50 times at 20 ms, about one second in all, and then returns whatever the file
     * holds.
     */
    private fun waitForText(file: File, marker: String): String {
        repeat(50) {
            if (file.exists() && file.readText().contains(marker)) return file.readText()
            Thread.sleep(20)
        }
        return file.readText()
    }
}
