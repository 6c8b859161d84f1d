package com.oblafen.ring.ui

import android.app.Activity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.navigation.compose.rememberNavController
import com.oblafen.ring.MainActivity
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import com.oblafen.ring.ui.navigation.AppNavGraph
import com.oblafen.ring.ui.navigation.FriendsRoute
import com.oblafen.ring.ui.theme.FontSizeManager
import com.oblafen.ring.ui.theme.FontSizeScale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell's own screens: friends, the splash's choice of the first screen, and the app-wide font scale. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class ShellScreensTest {
    @get:Rule val host = HostRule()

    /**
     * The scale is set on FontSizeManager itself, not on the test's app, so putting it back to
     * MEDIUM keeps a larger scale out of later tests.
     */
    @After fun mediumFontAgain() = FontSizeManager.changeScale(FontSizeScale.MEDIUM)

    @Test
    fun friendsPageShowsItsEmptyState() {
        AppHost.show { FriendsRoute() }
        // Waits for the page title and the empty-state text that the friends page shows over the
        // rule's fresh database.
        AppHost.waitForTexts("亲友", "暂无亲友数据")
    }

    @Test
    fun splashOpensOnboardingUntilItIsDoneThenHome() {
        val app = AppHost.start()
        // Changing this value gives key() a new key, so the nav graph and its remembered
        // controller are dropped and composed anew, as a new launch would compose them.
        val launch = mutableIntStateOf(0)
        AppHost.show { key(launch.intValue) { AppNavGraph(rememberNavController(), app.userRepository, app.appStateRepository) } }
        // While onboarding is not done, the splash opens onboarding's first page.
        AppHost.waitForTexts("Language and region")
        // Stores the flag through the repository before the relaunch, so the new graph reads it as
        // its first screen is chosen.
        AppHost.io { app.appStateRepository.setOnboardingCompleted(true) }
        launch.intValue++
        AppHost.waitForTexts("Discover your daily health")
    }

    @Test
    fun developerToolsFontSizeScalesTheWholeApp() {
        val app = AppHost.start()
        // Consent, a signed-up user and a finished onboarding let the launched MainActivity get as
        // far as the screen with the Me tab.
        PrivacyConsentStore(app).accept()
        AppHost.signUp(app, host)
        AppHost.io { app.appStateRepository.setOnboardingCompleted(true) }
        // The activity is built and resumed through Robolectric's controller, then kept in
        // AppHost.activity for AppHost's helpers.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { AppHost.activity = it }
        // Each text is waited for before it is tapped, because it shows only once the previous
        // tap's screen has been composed and laid out.
        for (step in listOf("Me", "Help and about", "Developer tools")) {
            AppHost.waitForTexts(step)
            ScreenTools.clickText(activity, step)
        }
        AppHost.waitForTexts("字体大小", "大号")
        // The size laid out under the MEDIUM scale, which this class restores after each test.
        val medium = fontSize(activity, "字体大小")
        ScreenTools.clickText(activity, "大号")
        // The larger scale reaches the text only after recomposition and layout, so the test waits
        // for the size to grow before it compares.
        AppHost.waitFor("larger text") { fontSize(activity, "字体大小") > medium }
        // The large scale is 1.15 times medium, so 16 becomes 18.4, and the 0.01 tolerance absorbs
        // float rounding.
        assertEquals(medium * 1.15f, fontSize(activity, "字体大小"), 0.01f)
    }

    /** The font size (sp) the shown text was laid out with. */
    private fun fontSize(activity: Activity, text: String): Float {
        // Lists the node and then all its descendants in the unmerged tree, each parent before its
        // children.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Searches only the activity's own decor view and no dialog windows, and takes the first
        // node whose Text holds exactly the string.
        val node = ScreenTools.composeRoots(activity.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list with the text's current layout; `!!` fails the test when the
        // node offers no such action.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // fontSize is a TextUnit, and value is its number without the unit.
        return layouts.first().layoutInput.style.fontSize.value
    }
}
