package com.oblafen.ring.testing

import android.content.Context
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.stubs.cloud.CloudServer
import com.yucheng.ycbtsdk.StandInRing
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.net.URI
import kotlin.coroutines.ContinuationInterceptor

/**
 * The host's part for a test that runs the app as it is joined (RingApp from the manifest): the keystore
 * stand-in, the cloud server replacement on the port of the build's base URL, and the stand-in ring loaded with
 * the data file of `-Dring.data`; frames come at the pace of the test's clock. Each test gets a fresh server and
 * ring, and a fresh database singleton.
 */
class HostRule : ExternalResource() {
    lateinit var server: CloudServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        // Frames come only as the test moves the clock (ScreenTools.idle): by default each frame moves the clock
        // itself, and an endless animation (home's pulsing dot) would keep idle() running for ever.
        ShadowChoreographer.setPaused(true)
        // Compose's main-thread dispatcher outlives a test: it keeps the first test's Choreographer (each test has a
        // new one) and the marks of dispatches whose messages the looper's reset dropped, so it would run nothing.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf(ui, ui.frameClock).forEach { ReflectionHelpers.setField(it, "choreographer", Choreographer.getInstance()) }
        listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach { ReflectionHelpers.setField(ui, it, false) }
        // Android creates the manifest's providers at the process start, Robolectric doesn't: androidx.startup's runs
        // ProcessLifecycleOwner's initializer, which tells RingApp when the app comes to the foreground.
        ReflectionHelpers.callStaticMethod<Unit>(
            ProcessLifecycleOwner::class.java, "init\$lifecycle_process_release",
            ClassParameter.from(Context::class.java, ApplicationProvider.getApplicationContext()),
        )
        resetDatabaseSingleton()
        server = CloudServer.start(URI(BuildConfig.API_BASE_URL).port)
        StandInRing.load(File(System.getProperty("ring.data")))
    }

    override fun after() {
        // ProcessLifecycleOwner is one for the JVM: the next test's process starts with no activity started.
        val owner = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)
            .forEach { (field, value) -> ReflectionHelpers.setField(owner, field, value) }
        (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        server.stop()
        resetDatabaseSingleton()
    }
}
