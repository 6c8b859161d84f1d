package com.oblafen.ring.testing

import com.oblafen.ring.BuildConfig
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.stubs.cloud.CloudServer
import com.yucheng.ycbtsdk.StandInRing
import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.net.URI

/**
 * The host's part for a test that runs the app as it is joined (RingApp from the manifest): the keystore
 * stand-in, the cloud server replacement on the port of the build's base URL, and the stand-in ring loaded with
 * the data file of `-Dring.data`, and the manifest's startup provider. Each test gets a fresh server and ring, and a fresh database singleton.
 */
class HostRule : ExternalResource() {
    lateinit var server: CloudServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        resetDatabaseSingleton()
        server = CloudServer.start(URI(BuildConfig.API_BASE_URL).port)
        StandInRing.load(File(System.getProperty("ring.data")))
        // Android creates the manifest's providers at the start (ProcessLifecycleOwner: foreground); Robolectric doesn't
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.oblafen.ring.androidx-startup")
    }

    override fun after() {
        server.stop()
        resetDatabaseSingleton()
    }
}
