/*
 * Hosts the main navigation graph and the app-wide dialogs drawn over it. MainScreen creates its
 * own tab NavController and registers every in-app destination on it. It collects app-level flows:
 * each user notice becomes a long toast, a pending sport recovery prompt opens a discard/recover
 * dialog, and otherwise a device-changed prompt opens an acknowledgement dialog. Because the two
 * dialogs sit in an if/else-if, at most one shows at a time, and the recovery prompt wins.
 * MainTabScaffold wraps tab content with the bottom navigation bar and hands the bottom inset to
 * that content instead of padding it.
 */
package com.oblafen.ring.ui.navigation

import android.widget.Toast
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.contract.SportRecoveryPrompt
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.BottomNavBar
import com.oblafen.ring.ui.profile.ProfileViewModel
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.LocalRingColors
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * startTab picks the start destination of the inner NavHost, so a caller can open the graph on any
 * registered route, not only Home.
 */
@Composable
fun MainScreen(
  navController: NavHostController,
  mainViewModel: MainViewModel,
  startTab: String = Routes.Home.route,
  onRenderComplete: (() -> Unit)? = null
) {
  // Every destination below navigates through this controller, not the navController parameter, so
  // the back stack of the tabs lives only as long as this composition.
  val tabNavController = rememberNavController()
  // RingApp.instance must be set before MainScreen is first composed; otherwise composition fails
  // with this exception.
  val app = RingApp.instance ?: throw IllegalStateException("RingApp instance is null")
  val ringColors = LocalRingColors.current
  val context = LocalContext.current
  // A null value means no device-changed dialog; any non-null value shows it until the app clears
  // it.
  val deviceChangedPrompt by app.deviceChangedPromptEvent.collectAsStateWithLifecycle()
  // The State object is kept as well as its delegated value so the dialog click handlers receive
  // the State itself and can read the latest controller when clicked, not the one captured at
  // composition.
  val sportControllerState = app.sportController.collectAsStateWithLifecycle()
  val sportController by sportControllerState
  // A fallback flow that stays null, so there is always a flow to collect when no sport controller
  // exists; remember keeps the same instance so collection is not restarted on every
  // recomposition.
  val recoveryPromptFlow = remember { MutableStateFlow<SportRecoveryPrompt?>(null) }
  // When the controller changes between null and non-null, the flow collected here switches with
  // it, and the prompt follows the current controller.
  val recoveryPromptState =
    (sportController?.recoveryPrompt ?: recoveryPromptFlow).collectAsStateWithLifecycle()
  val recoveryPrompt by recoveryPromptState
  // Scope tied to this composition; the discard action launches its stop request in it, so that
  // work is cancelled if MainScreen leaves composition.
  val coroutineScope = rememberCoroutineScope()
  // Created here rather than inside a destination, so it is scoped to MainScreen's owner and the
  // three profile routes share one instance; a viewModel() call inside a destination would get one
  // per back stack entry.
  val profileViewModel: ProfileViewModel =
    viewModel(factory = ProfileViewModel.Factory())

  // Keyed on app, so collection starts once and keeps running across recompositions; each emitted
  // message is shown as its own long toast.
  LaunchedEffect(app) {
    app.userNoticeEvents.collect { message ->
      Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
  }

  // Keyed on the prompt's session id, so a new prompt starts with the flag false: if discarding
  // session A left it true and a prompt for session B arrives, both buttons are enabled again.
  val recoveredSportActionInFlight = remember(recoveryPrompt?.sessionId) {
    mutableStateOf(false)
  }

  // Only horizontal and top safe-drawing insets are applied here; the bottom inset is left to
  // MainTabScaffold and the screens. All four transitions are None, so switching routes is
  // instant.
  NavHost(
    navController = tabNavController,
    startDestination = startTab,
    modifier = Modifier
      .fillMaxSize()
      .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
    enterTransition = { EnterTransition.None },
    exitTransition = { ExitTransition.None },
    popEnterTransition = { EnterTransition.None },
    popExitTransition = { ExitTransition.None }
  ) {
    composable(Routes.Home.route) {
      HomeRoute(tabNavController, mainViewModel)
    }
    // The "date" argument is typed as a string and may be absent (createRoute(null)); the detail
    // route reads it itself.
    composable(
      Routes.AiAnalysisDetail.route,
      arguments = listOf(navArgument("date") { type = NavType.StringType; nullable = true })
    ) {
      AiAnalysisDetailRoute(mainViewModel, tabNavController)
    }
    composable(Routes.Health.route) {
      HealthRoute(tabNavController, mainViewModel)
    }
    composable(Routes.Friends.route) {
      FriendsRoute()
    }
    composable(Routes.Profile.route) {
      ProfileRoute(tabNavController, profileViewModel)
    }
    composable(Routes.ProfileGeneral.route) {
      ProfileGeneralRoute(tabNavController, profileViewModel)
    }
    composable(Routes.ProfileHelp.route) {
      ProfileHelpRoute(tabNavController, profileViewModel)
    }
    // These two destinations take their content from helper functions rather than inline lambdas;
    // the helpers receive the same tab controller.
    composable(Routes.ProfileAgreement.route, content = userAgreementRouteContent(tabNavController))
    composable(Routes.DeviceScan.route, content = deviceScanRouteContent(tabNavController))
    composable(Routes.DeviceManage.route) {
      DeviceManageRoute(tabNavController, mainViewModel)
    }
    composable(
      Routes.HeartRateDetail.route,
      arguments = listOf(navArgument("date") { type = NavType.StringType; nullable = true })
    ) {
      HeartRateDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.StepsDetail.route) {
      StepsDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.HeartRateMeasure.route) {
      HeartRateMeasureRoute(tabNavController)
    }
    composable(Routes.BloodOxygenMeasure.route) {
      BloodOxygenMeasureRoute(tabNavController)
    }
    composable(
      Routes.BloodOxygenDetail.route,
      arguments = listOf(navArgument("date") { type = NavType.StringType; nullable = true })
    ) {
      BloodOxygenDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.BloodPressureDetail.route) {
      BloodPressureDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.BloodPressureMeasure.route) {
      BloodPressureMeasureRoute(tabNavController)
    }
    composable(Routes.HrvDetail.route) {
      HrvDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.HrvMeasure.route) {
      HrvMeasureRoute(tabNavController)
    }
    // reset defaults to false when the route leaves it out, so a plain EcgMeasure navigation
    // behaves as a non-reset one.
    composable(
      Routes.EcgMeasure.route,
      arguments = listOf(navArgument("reset") {
        type = NavType.BoolType
        defaultValue = false
      })
    ) {
      EcgMeasureRoute(tabNavController)
    }
    // localId is a required Long with no default, so navigating here without it fails to match the
    // route.
    composable(
      Routes.EcgResult.route,
      arguments = listOf(navArgument("localId") { type = NavType.LongType })
    ) {
      EcgResultRoute(tabNavController)
    }
    composable(Routes.BloodSugarDetail.route) {
      BloodSugarDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.BloodSugarMeasure.route) {
      BloodSugarMeasureRoute(tabNavController)
    }
    composable(Routes.BloodSugarCalibration.route) {
      BloodSugarCalibrationRoute(tabNavController)
    }
    composable(Routes.BloodLipidDetail.route) {
      BloodLipidDetailRoute(tabNavController)
    }
    composable(Routes.BloodLipidMeasure.route) {
      BloodLipidMeasureRoute(tabNavController)
    }
    composable(Routes.UricAcidDetail.route) {
      UricAcidDetailRoute(tabNavController)
    }
    composable(Routes.UricAcidMeasure.route) {
      UricAcidMeasureRoute(tabNavController)
    }
    composable(Routes.PressureDetail.route) {
      PressureDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.PressureMeasure.route) {
      PressureMeasureRoute(tabNavController)
    }
    composable(
      Routes.TemperatureDetail.route,
      arguments = listOf(navArgument("date") { type = NavType.StringType; nullable = true })
    ) {
      TemperatureDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.TemperatureMeasure.route) {
      TemperatureMeasureRoute(tabNavController)
    }
    composable(
      Routes.SleepDetail.route,
      arguments = listOf(navArgument("date") { type = NavType.StringType; nullable = true })
    ) {
      SleepDetailRoute(tabNavController, mainViewModel)
    }
    composable(Routes.HealthSettings.route) { HealthSettingsRoute(tabNavController) }
    composable(Routes.UnitSettings.route) { UnitSettingsRoute(tabNavController) }
    composable(Routes.LocaleSettings.route) { LocaleSettingsRoute(tabNavController) }
    composable(Routes.UserInfo.route) { UserInfoRoute(tabNavController) }
    composable(Routes.AccountSecurity.route) { AccountSecurityRoute(tabNavController) }
    composable(Routes.BindEmail.route) { BindEmailRoute(tabNavController) }
    composable(Routes.ChangeEmail.route) { ChangeEmailRoute(tabNavController) }
    composable(Routes.ChangePassword.route) { ChangePasswordRoute(tabNavController) }
    composable(Routes.Debug.route) { DebugRoute(tabNavController) }
    composable(Routes.PrivacyPolicy.route) {
      PrivacyPolicyRoute(tabNavController)
    }

    // === 运动中心 ===
    // 运动首页
    composable(Routes.SportHome.route) {
      SportHomeRoute(tabNavController, mainViewModel)
    }
    composable(Routes.SportTab.route) { SportTabRoute(tabNavController, mainViewModel) }

    // 运动历史
    composable(Routes.SportHistory.route) {
      SportHistoryRoute(tabNavController, mainViewModel)
    }
    // 运动详情
    composable(
      Routes.SportDetail.route,
      arguments = listOf(navArgument("sessionId") { type = NavType.StringType })
    ) {
      SportDetailRoute(tabNavController)
    }
    // 趋势分析
    composable(Routes.SportTrend.route) {
      SportTrendRoute(tabNavController, mainViewModel)
    }

    // 运动记录
    composable(
      Routes.SportActive.route,
      arguments = listOf(
        navArgument("sportType") { type = NavType.StringType },
        navArgument("isOutdoor") { type = NavType.BoolType }
      )
    ) {
      // Receives the delegated controller value, which may be null, and recomposes whenever the
      // app's controller changes.
      SportActiveRoute(sportController, tabNavController)
    }
  }

  // 运动异常断连恢复弹窗
  if (recoveryPrompt != null) {
    // Colours come from LocalRingColors, matching the device-changed dialog below.
    AlertDialog(
      onDismissRequest = EmptyMainScreenAction,
      title = { Text(stringResource(R.string.sport_recovery_title)) },
      text = { Text(stringResource(R.string.sport_recovery_message)) },
      confirmButton = {
        // Discarding stops the interrupted session; the flag keeps both buttons disabled while the
        // stop request runs.
        TextButton(
          enabled = !recoveredSportActionInFlight.value,
          onClick = RecoverSportAction(
            coroutineScope, sportControllerState, recoveryPromptState, recoveredSportActionInFlight, context
          )
        ) {
          Text(stringResource(R.string.sport_recovery_discard))
        }
      },
      dismissButton = {
        // Recovering acknowledges the session and opens its live sport page.
        TextButton(
          enabled = !recoveredSportActionInFlight.value,
          onClick = ResumeSportAction(context, tabNavController, sportControllerState, recoveryPromptState)
        ) {
          Text(stringResource(R.string.sport_recovery_recover))
        }
      },
      containerColor = ringColors.surface1,
      titleContentColor = ringColors.textPrimary,
      textContentColor = ringColors.textSecondary
    )
  } else if (deviceChangedPrompt != null) {
    // Both dismissing and confirming only ask the app to clear the prompt; the dialog goes away
    // once deviceChangedPrompt becomes null.
    AlertDialog(
      onDismissRequest = { app.clearDeviceChangedPrompt() },
      title = { Text(stringResource(R.string.main_device_changed_title)) },
      text = { Text(stringResource(R.string.main_device_changed_message)) },
      confirmButton = {
        TextButton(onClick = { app.clearDeviceChangedPrompt() }) {
          Text(stringResource(R.string.main_device_changed_confirm), color = ringColors.accent)
        }
      },
      containerColor = ringColors.surface1,
      titleContentColor = ringColors.textPrimary,
      textContentColor = ringColors.textSecondary
    )
  }
}

/**
 * Wraps one tab screen with the bottom navigation bar; the content lambda receives the bottom
 * padding as a Dp.
 */
@Composable
internal fun MainTabScaffold(
  currentRoute: String,
  navController: NavHostController,
  content: @Composable (Dp) -> Unit
) {
  // contentWindowInsets of zero stops Scaffold from adding system insets itself, so innerPadding
  // reflects only its own slots, here the bottom bar.
  Scaffold(
    bottomBar = {
      BottomNavBar(currentRoute, TabNavigateAction(navController))
    },
    containerColor = BGMain,
    contentWindowInsets = WindowInsets(0, 0, 0, 0),
    content = { innerPadding: PaddingValues ->
      val layoutDirection = LocalLayoutDirection.current
      // The bottom inset is handed to the content instead of being applied as padding
      Box(
        Modifier
          .fillMaxSize()
          .padding(
            start = innerPadding.calculateLeftPadding(layoutDirection),
            top = innerPadding.calculateTopPadding(),
            end = innerPadding.calculateRightPadding(layoutDirection)
          ),
        contentAlignment = Alignment.TopStart
      ) {
        // Content gets the bottom amount as a Dp and must apply it itself; if it ignores it, its
        // lower part lies under the bottom bar.
        content(innerPadding.calculateBottomPadding())
      }
    }
  )
}
