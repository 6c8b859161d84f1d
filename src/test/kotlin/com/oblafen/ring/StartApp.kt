package com.oblafen.ring

import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the launcher (`mvn -B -Pstart test` runs only this class). It does the host's part (the cloud server
 * stand-in on the base URL's loopback port, the stand-in ring fed with `-Dring.data`), starts MainActivity as
 * Android would (RingApp from the manifest, then the launcher activity), lets the main looper run until the first
 * screen shows, prints its texts and writes it as a PNG (`-Dapp.shot`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val host = HostRule()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.waitFor("the first screen") { ScreenTools.texts(activity).isNotEmpty() }
        ScreenTools.idle()
        val shot = ScreenTools.screenshot(activity, File(System.getProperty("app.shot", "start.png")))
        println("=== ${activity.application.javaClass.simpleName} / ${activity.javaClass.simpleName}, cloud server ${host.server.baseUrl()}")
        ScreenTools.texts(activity).forEach { println("  | $it") }
        println("=== screenshot: ${shot.canonicalPath}")
        println("=== verification codes: ${host.server.codesFile().toAbsolutePath()}")
    }
}
