package com.oblafen.ring.testing

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.theme.RingTheme
import com.oblafen.ring.domain.auth.EmailAuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as MainActivity starts it after consent (runtime, local identity, cloud auth, database), and a plain
 * activity that shows a route's composable in the app's theme, as MainActivity does. Without a compose rule: the
 * main looper is idled by [waitFor] and ScreenTools.
 */
object AppHost {
    var activity: ComponentActivity? = null

    /** The app started, the phone's Bluetooth on, and a user signed up through the login screen's repository. */
    fun start(host: HostRule): RingApp = start().also { app ->
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        signUp(app, host)
    }

    fun signUp(app: RingApp, host: HostRule, email: String = "user@example.com") {
        val auth = app.emailAuthRepository!!
        io { auth.sendRegistrationCode(email) }
        assertEquals(EmailAuthResult.Success(Unit), io { auth.register(email, host.server.lastCode(email), "abc12345") })
    }

    fun start(): RingApp {
        activity = null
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

    /** The runtime after consent, BLE and the sync coordinator as StartBleRuntimeInBackground starts them; the ring
     *  at [mac], if given, connected behind the MAC check. */
    fun startWithSync(mac: String?): RingApp = start().also { app ->
        io { app.ensureSyncCoordinatorInitialized() }
        if (mac != null) connectBehindCheck(app, mac)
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
        val shown = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shown.setContent { RingTheme { content() } }
        activity = shown
        ScreenTools.idle()
        return shown
    }

    /** A finger dragged down the screen from [fromY] by [distance] px in small steps, then lifted. */
    fun swipeDown(activity: Activity, fromY: Float = 300f, distance: Float = 600f) {
        val root = activity.window.decorView
        val x = root.width / 2f
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0).also {
            root.dispatchTouchEvent(it)
            it.recycle()
            ScreenTools.idle(16)
        }
        touch(MotionEvent.ACTION_DOWN, fromY)
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, fromY + distance * i / 20)
        touch(MotionEvent.ACTION_UP, fromY + distance)
    }

    /** Waits until the shown screen holds all of [texts]. */
    fun waitForTexts(vararg texts: String) =
        waitFor(texts.joinToString()) { ScreenTools.texts(activity!!).containsAll(texts.toList()) }

    /** Idles the main looper until [done] holds (other threads' work included), or fails after [ms]. */
    fun waitFor(what: String, ms: Long = 20_000, done: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + ms
        val wallEnd = System.currentTimeMillis() + ms
        while (!done()) {
            if (SystemClock.uptimeMillis() > end && System.currentTimeMillis() > wallEnd) fail("timed out waiting for $what, screen: ${activity?.let(ScreenTools::texts)}")
            ScreenTools.idle(50)
            Thread.sleep(5)
        }
    }
}
