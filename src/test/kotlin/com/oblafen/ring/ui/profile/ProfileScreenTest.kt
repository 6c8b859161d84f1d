/*
 * Exercises the profile tab through ProfileRig on a fixed 411x891 dp screen. Each test signs in as
 * a guest or a registered user, opens MainActivity on the Me tab and clicks by visible English
 * text. It then waits on screen text, toasts or repository state. The tests cover the ring status
 * dot and its MAC check, the help page's log upload, update download and policy pages, both
 * sign-out flows and the avatar picker. Cloud calls reach HostRule's local server, which a test
 * can also drive directly, as the update test does to publish a version.
 */
package com.oblafen.ring.ui.profile

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.yucheng.ycbtsdk.StandInRing
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileScreenTest {
    @get:Rule val host = HostRule(pacedFrames = false)
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The rig shares this test's compose rule and host, so its clock steps and server reads act on
     * the same instances.
     */
    private val rig = ProfileRig(compose, host)

    @Test
    fun overviewShowsUserEmailAndTheRingDotDisconnectsAndConnectsBehindTheMacCheck() {
        // Non-null because a registered sign-in returns the email it registered.
        val email = rig.signIn(registered = true)!!
        rig.openProfile()
        rig.until("the email") { rig.shows(email) }
        rig.connectRing()
        rig.until("the ring row") { rig.shows("Connected") }
        // Tapping the dot while connected disconnects the ring, which shows as the toast and the
        // label change.
        rig.click("Connected")
        rig.toast("Disconnected")
        rig.until("the dot") { rig.shows("Not connected") }
        // The BLE client's own state is checked too, so the label is not the only proof of the
        // disconnect.
        assertTrue(rig.app.bleClient.connectionState.value is BleConnectionState.Disconnected)
        // A bound ring whose link dropped: the dot's connect goes through the MAC check, which refuses it.
        rig.connectRing()
        rig.until("the ring row") { rig.shows("Connected") }
        // The page's reconnect targets the bound ring: the connect binds it again (the disconnect above unbound it).
        rig.until("the ring bound") { AppHost.io { rig.app.deviceRepository.getBoundDevices(rig.app.userRepository.currentUser.value!!.userId) }.any { it.macAddress == ProfileRig.MAC } }
        // Drops the link from the ring's side, leaving the binding in place, unlike the tap above.
        StandInRing.dropConnection()
        rig.until("the dot") { rig.shows("Not connected") }
        rig.click("Not connected")
        rig.toast("Reconnect failed.")
        // The MAC check's refusal shows its own toast besides the reconnect failure. showedToast
        // searches every toast shown in the test, not only the latest one.
        assertTrue(ShadowToast.showedToast("当前戒指未完成授权，请联系客服"))
        assertTrue(rig.shows("Not connected"))
    }

    @Test
    fun helpUploadsLogsAndDownloadsTheOfferedUpdateToTheInstallStep() {
        rig.signIn()
        rig.openProfile()
        rig.click("Help and about")
        rig.click("Upload logs")
        rig.toast("Logs uploaded.")
        // 2048 bytes of a wrapping 0..255 pattern; these exact bytes are published and later
        // written as the downloaded file.
        val apk = ByteArray(2048) { it.toByte() }
        // The app asks as version code 18 (its build's version, as CloudAppVersionRepository gives it).
        host.server.publishAppVersion("9.9.9", 19L, false, "Ring 9.9.9", "Fixes", apk)
        rig.click("App version")
        rig.click("Confirm")
        // The download goes to DownloadManager; when it reports completion the file is verified and installed.
        val downloads = shadowOf(rig.app.getSystemService(DownloadManager::class.java))
        // The shadow DownloadManager only records requests. Nothing is downloaded until the test
        // completes the request below.
        rig.until("the download request") { downloads.requestCount == 1 }
        // Download ids are not fixed here, so the first id from 0 to 3 that holds a request is
        // used.
        val id = (0L..3L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        // The download URL points at the local server, so the published bytes come from HostRule.
        assertTrue(request.uri.toString().startsWith("http://127.0.0.1:"))
        // The test plays the download itself. It writes the published bytes to the requested
        // destination, marks the request successful and broadcasts completion for that id, which
        // is the signal the app waits for.
        File(request.destination.path!!).writeBytes(apk)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        rig.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Without permission to install unknown apps, the installer stops at PermissionRequired
        // and sends the user to that settings page, checked next.
        rig.until("the install step") { AppUpdateInstaller.downloadState.value == AppUpdateDownloadState.PermissionRequired }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rig.app).nextStartedActivity.action)
    }

    @Test
    fun aGuestSigningOutIsOfferedBindEmailThenSignsOut() {
        rig.signIn()
        rig.openProfile()
        // A guest's sign-out first offers to bind an email; the test opens the bind form and backs
        // out of it.
        rig.click("Sign out")
        rig.click("Bind email")
        rig.until("the bind form") { rig.shows("Send code") }
        rig.activity.onBackPressedDispatcher.onBackPressed()
        rig.click("Sign out")
        rig.click("Sign out anyway")
        // POST auth/logout, the session cleared for logout, and the gate falls back to the login screen.
        rig.until("the login screen") { rig.shows("Sign in") }
        // Both checks show the logout went through the repository: the explicit flag is set and
        // the session is gone.
        assertEquals(true, rig.app.cloudAuthRepository!!.explicitlyLoggedOut.value)
        assertNull(rig.app.cloudAuthRepository!!.sessionState.value)
    }

    @Test
    fun aRegisteredUserSignsOutAfterConfirming() {
        rig.signIn(registered = true)
        rig.openProfile()
        rig.click("Sign out")
        rig.until("the confirmation") { rig.shows("Cancel") }
        assertFalse(rig.shows("Bind email"))
        // Sign out appears both as the profile row and as the dialog's button; this matcher picks
        // the clickable one inside the dialog.
        compose.onNode(hasText("Sign out") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rig.until("the login screen") { rig.shows("Sign in") }
        assertEquals(true, rig.app.cloudAuthRepository!!.explicitlyLoggedOut.value)
        assertNull(rig.app.cloudAuthRepository!!.sessionState.value)
        // The local user is a guest again (only the server identity dropped), so another email registers here.
        AppHost.waitFor("the guest") { rig.app.userRepository.currentUser.value!!.accountType == AccountType.GUEST }
        // With the guest restored, register binds a new email, which succeeds only because the old
        // server identity was dropped.
        rig.register()
    }

    @Test
    fun theAvatarPickedIsKeptOnThePhoneAndUploaded() {
        rig.signIn()
        rig.openProfile()
        // 512 bytes of 7 stand for the picked image; they are compared byte for byte after the
        // pick.
        val picked = File(rig.app.cacheDir, "picked.jpg").apply { writeBytes(ByteArray(512) { 7 }) }
        // The avatar is found by its one-character text; clicking it starts a GET_CONTENT request.
        rig.click("游")
        val request = shadowOf(rig.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // No picker runs under Robolectric, so the result carrying the file URI is delivered
        // straight to the activity.
        shadowOf(rig.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rig.toast("Profile picture updated.")
        // The stored avatarUrl is a file URI whose file must sit in filesDir/avatars and hold the
        // picked bytes. The app therefore keeps its own copy rather than the cache file.
        val avatar = Uri.parse(rig.app.userRepository.currentUser.value!!.avatarUrl).path!!
        assertEquals(File(rig.app.filesDir, "avatars").path, File(avatar).parent)
        assertArrayEquals(picked.readBytes(), File(avatar).readBytes())
    }

    @Test
    fun helpOpensThePrivacyPolicyAndTheUserAgreementFromTheServersSite() {
        rig.signIn()
        rig.openProfile()
        rig.click("Help and about")
        // The site root is the API base URL up to /api/v1/, so the pages come from the same server
        // as the API.
        val site = BuildConfig.API_BASE_URL.substringBefore("/api/v1/")
        rig.click("Privacy Policy")
        // lang=en matches the English locale the tests run in.
        rig.until("the policy page") { webPage() == "$site/privacy/privacy-policy.html?lang=en" }
        assertTrue(fetch(webPage()!!).contains("<h1>Privacy Policy</h1>"))
        // Back closes the policy page before the agreement is opened.
        rig.activity.onBackPressedDispatcher.onBackPressed()
        rig.click("User Agreement")
        rig.until("the agreement page") { webPage() == "$site/privacy/user-agreement.html?lang=en" }
        assertTrue(fetch(webPage()!!).contains("<h1>User Agreement</h1>"))
    }

    /** The page the WebView would load, as the stand-in serves it (HTTP 200). */
    private fun fetch(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Fetched over a real HTTP connection, since the shadow WebView only records the URL and
        // loads nothing.
        assertEquals(200, responseCode)
        inputStream.bufferedReader().readText()
    }

    private fun webPage(): String? {
        // Depth-first search of the view tree for the first WebView; returns null while none is
        // attached.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // lastLoadedUrl is the last URL the app passed to loadUrl on that WebView.
        return find(rig.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }
}
