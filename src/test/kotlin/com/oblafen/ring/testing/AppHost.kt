package com.oblafen.ring.testing

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.theme.RingTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Robolectric

/**
 * The app as MainActivity starts it after consent (runtime, local identity, cloud auth, database), and a plain
 * activity that shows a route's composable in the app's theme, as MainActivity does. Without a compose rule: the
 * main looper is idled by [waitFor] and ScreenTools.
 */
object AppHost {
    fun start(): RingApp {
        val app = RingApp.instance!!
        app.startRuntimeAfterConsent()
        var ready = false
        app.appScope.launch {
            app.awaitLocalIdentityReady()
            app.awaitCloudAuthReady()
            ready = app.prepareHomeDatabaseRuntime()
        }
        waitFor("app runtime") { ready }
        return app
    }

    /** Connects the ring as the app does once the MAC authorization check has passed (the layer behind it). */
    fun connectBehindCheck(app: RingApp, mac: String) {
        app.appScope.launch {
            app.ensureBleInitialized()
            app.bleClient.connectionController.connect(mac)
        }
        waitFor("ring connected") { app.bleClient.connectionState.value is BleConnectionState.Connected }
    }

    /** Runs a suspending call on IO while the main looper turns (for calls that post to the main thread). */
    fun <T> io(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("io call") { call.isCompleted }
        @OptIn(ExperimentalCoroutinesApi::class) return call.getCompleted()
    }

    fun show(content: @Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { RingTheme { content() } }
        ScreenTools.idle()
        return activity
    }

    /** Idles the main looper until [done] holds (other threads' work included), or fails after [ms]. */
    fun waitFor(what: String, ms: Long = 20_000, done: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + ms
        val wallEnd = System.currentTimeMillis() + ms
        while (!done()) {
            if (SystemClock.uptimeMillis() > end && System.currentTimeMillis() > wallEnd) fail("timed out waiting for $what")
            ScreenTools.idle(50)
            Thread.sleep(5)
        }
    }
}
