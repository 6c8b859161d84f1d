/*
 * Drives the developer tools page, reached from Help and about after a guest signs in and the ring
 * connects. openDebug waits until the first sync has stored two pending heart rates, so both tests
 * start from known data. One test checks font scale, log mode, device info, capability reads and
 * the mock data generator. The other binds the device in the cloud, uploads and wipes heart rates,
 * then pulls them back from the ring. Buttons and toasts are matched by their literal labels.
 */
package com.oblafen.ring.ui.profile.debug

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.ui.profile.ProfileRig
import com.oblafen.ring.ui.theme.FontSizeManager
import com.oblafen.ring.ui.theme.FontSizeScale
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DebugScreenTest {
    @get:Rule val host = HostRule(pacedFrames = false)
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = ProfileRig(compose, host)
    /**
     * A getter, so each call reads the database instance of the current app.
     */
    private val heartRates get() = AppDatabase.getInstance(rig.app).heartRateDao()

    /** Signed in, the ring connected and its first sync done, then the developer tools from Help and about. */
    private fun openDebug() {
        rig.signIn()
        rig.openProfile()
        rig.connectRing()
        // The two pending rows are the ring's heart-rate history read in the first sync and not
        // yet uploaded.
        rig.until("the first sync's heart rates") { AppHost.io { heartRates.countPending() } == 2 }
        rig.click("Help and about")
        rig.click("Developer tools")
    }

    @Test
    fun displayToolsDeviceInfoCapabilitiesAndMockDayWithAiReport() {
        openDebug()
        val sample = compose.onAllNodesWithText("大标题 displayLarge")[0]
        // The sample's height is compared before and after, so the larger scale must reach layout
        // and not only the stored setting.
        val before = sample.fetchSemanticsNode().size.height
        rig.click("大号")
        rig.until("larger text") { sample.fetchSemanticsNode().size.height > before }
        assertEquals(FontSizeScale.LARGE, FontSizeManager.currentScale.value)
        // The scale is set back through FontSizeManager directly rather than through the page.
        FontSizeManager.changeScale(FontSizeScale.MEDIUM)
        rig.click("详细")
        rig.toast("日志模式：详细")
        assertEquals(AppLogger.LogFileMode.VERBOSE, AppLogger.logFileMode)
        assertTrue(rig.shows("详细：DEBUG 会写入文件，适合测试排查。"))

        rig.click("获取设备信息")
        rig.toast("获取设备信息完成")
        // The firmware version and the MAC shown are those reported by the connected ring.
        assertTrue(rig.shows("固件版本: 1.0.2") && rig.shows("mac: ${ProfileRig.MAC}"))
        rig.click("检测设备支持功能")
        rig.toast("设备功能检测完成")
        assertTrue(rig.shows("心率: true") && rig.shows("HRV: true"))

        rig.click("生成模拟健康数据和AI报告")
        rig.toast("模拟健康数据和AI报告已生成")
    }

    @Test
    fun cloudBindUploadWipeAndPullOneMetric() {
        openDebug()
        rig.click("绑定设备到云端")
        rig.toast("设备绑定成功")
        // The bound label is followed by the server's device id, so it is matched as a substring.
        rig.until("the server device id") { compose.onAllNodesWithText("已绑定:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rig.click("上传用户资料")
        rig.toast("资料上传成功")
        rig.click("上传心率数据")
        rig.toast("心率上传成功: accepted=2, duplicated=0")
        // After the upload accepts both rows, none is left pending.
        assertEquals(0, AppHost.io { heartRates.countPending() })

        rig.click("清空本地心率数据")
        rig.toast("心率数据已清空")
        // countAll counts the current user's rows for this ring's MAC; zero shows the wipe removed
        // both.
        assertEquals(0, AppHost.io { heartRates.countAll(rig.app.userRepository.currentUser.value!!.userId, ProfileRig.MAC) })
        // The first sync deleted on the ring what it read: the ring's heart-rate history as loaded again, then pull it.
        val ring = StandInRing::class.java
        @Suppress("UNCHECKED_CAST")
        fun field(name: String) = ring.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<Any, Any>
        // Copies the list stored under key 1286 in the data map's history into the history map. A
        // new ArrayList is used so that changes made by the pull leave the data map untouched.
        field("history")[1286] = ArrayList((field("data")["history"] as Map<*, *>)["1286"] as List<*>)
        rig.click("同步心率数据")
        rig.toast("心率 同步成功，共 2 条")
        // The pull stores the same 2 rows again, pending upload.
        assertEquals(2, AppHost.io { heartRates.countPending() })
    }
}
