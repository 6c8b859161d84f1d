package com.oblafen.ring.testing

import android.content.Context
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.stubs.cloud.CloudServer
import com.yucheng.ycbtsdk.StandInRing
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.cancel
import kotlin.coroutines.ContinuationInterceptor

/**
 * The host's part for a test that runs the app as it is joined (RingApp from the manifest): the keystore
 * stand-in, the cloud server replacement on the port of the build's base URL, and the stand-in ring loaded with
 * the data file of `-Dring.data`; frames come at the pace of the test's clock. Each test gets a fresh server and
 * ring, and a fresh database singleton. With a [stateFile] (not yet there) the server saves its state to it after
 * each call, for tests that read what reached it.
 * The process start's part that Robolectric skips: the manifest's startup provider attaches ProcessLifecycleOwner
 * (foreground/background) to the app. The owner and androidx.startup are process singletons that Robolectric keeps
 * across tests (the provider would run the initializer once), so the owner is attached to this test's app with no
 * activity started; the app of a finished test stops its work.
 */
class HostRule(private val pacedFrames: Boolean = true, val stateFile: Path? = null) : ExternalResource() {
    lateinit var server: CloudServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        // Frames come only as the test moves the clock (ScreenTools.idle): by default each frame moves the clock
        // itself, and an endless animation (home's pulsing dot) would keep idle() running for ever. A test with a
        // compose rule leaves the frames to the rule's clock.
        ShadowChoreographer.setPaused(pacedFrames)
        // Compose's main-thread dispatcher outlives a test: it keeps the first test's Choreographer (each test has a
        // new one) and the marks of dispatches whose messages the looper's reset dropped, so it would run nothing.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf(ui, ui.frameClock).forEach { ReflectionHelpers.setField(it, "choreographer", Choreographer.getInstance()) }
        listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach { ReflectionHelpers.setField(ui, it, false) }
        resetDatabaseSingleton()
        server = CloudServer.start(URI(BuildConfig.API_BASE_URL).port, stateFile)
        StandInRing.load(File(System.getProperty("ring.data")))
        val owner = ProcessLifecycleOwner::class.java
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            owner.getDeclaredField(name).apply { isAccessible = true }.set(ProcessLifecycleOwner.get(), value)
        }
        owner.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, ApplicationProvider.getApplicationContext())
    }

    override fun after() {
        ApplicationProvider.getApplicationContext<RingApp>().appScope.cancel()
        // The owner's state goes back to a process start's, so the next test's app is told ON_START anew.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        server.stop()
        resetDatabaseSingleton()
    }
}
