package com.oblafen.ring.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.ui.device.DeviceScanScreen
import com.oblafen.ring.ui.onboarding.BindingGuideScreen
import com.oblafen.ring.ui.onboarding.BluetoothPermissionScreen
import com.oblafen.ring.ui.onboarding.LocaleSetupScreen
import com.oblafen.ring.ui.onboarding.OnboardingStep
import com.oblafen.ring.ui.onboarding.OnboardingViewModel
import com.oblafen.ring.ui.onboarding.OnboardingViewModelFactory
import com.oblafen.ring.ui.onboarding.UnitSetupScreen
import com.oblafen.ring.ui.onboarding.UserInfoSetupScreen

/**
 * Draws the screen for the view model's current onboarding step. Every screen action goes to the
 * view model, so changing a step's order or the transitions belongs there, not here.
 */
@Composable
internal fun AnimatedContentScope.AppNavGraphOnboardingContent(
    entry: NavBackStackEntry,
    appStateRepository: AppStateRepository,
    userRepository: UserRepository,
    showAuthentication: MutableState<Boolean>,
    navController: NavHostController,
) {
    val context = LocalContext.current
    // Assumes the application class is RingApp; any other application class throws
    // ClassCastException here.
    val ringApp = context.applicationContext as RingApp
    val viewModel = androidx.lifecycle.viewmodel.compose.viewModel<OnboardingViewModel>(
        factory = remember(appStateRepository, userRepository) {
            // Given the application context, not the activity, so the view model never holds an
            // activity that may be recreated.
            OnboardingViewModelFactory(
                context = context.applicationContext,
                appStateRepository = appStateRepository,
                userRepository = userRepository,
                cloudAuthRepository = ringApp.cloudAuthRepository,
            )
        },
    )

    val currentStep by viewModel.currentStep.collectAsState()
    // One preferences wrapper per composition. get() is called again on each recomposition, so
    // screens see the latest saved settings.
    val unitSettingsPreferences = remember { UnitSettingsPreferences(context.applicationContext) }
    val dismissAuthentication = rememberAuthenticationDismissAction(showAuthentication)
    // Back is intercepted only on the first step, where it hides the authentication layer. On
    // later steps the default back handling applies.
    BackHandler(enabled = currentStep == OnboardingStep.LanguageSetup, onBack = dismissAuthentication)

    when (currentStep) {
        OnboardingStep.LanguageSetup -> {
            // The tag is saved before the providers refresh and the locale is applied, so both
            // read the new tag. It is saved with cloud sync off.
            LocaleSetupScreen(
                settings = unitSettingsPreferences.get(),
                showOnboardingActions = true,
                showShowGuideButton = true,
                onDismiss = dismissAuthentication,
                onLanguageSelected = { languageTag ->
                    unitSettingsPreferences.save(
                        unitSettingsPreferences.get().copy(languageTag = languageTag),
                        syncToCloud = false,
                    )
                    ringApp.userSettingsProvider.refresh()
                    ringApp.appDateProvider.refresh()
                    AppLocaleManager.applyAndRecreateIfChanged(context, languageTag)
                },
                onComplete = viewModel::advanceFromLanguage,
            )
        }
        OnboardingStep.BluetoothPermission -> {
            BluetoothPermissionScreen(
                showOnboardingActions = true,
                onRequestPermission = viewModel::requestBluetoothPermission,
                onSkip = viewModel::advanceFromBluetooth,
            )
        }
        OnboardingStep.UserInfoSetup -> {
            UserInfoSetupScreen(
                showOnboardingActions = true,
                onSubmit = viewModel::submitUserInfo,
                onSkip = viewModel::skipUserInfo,
            )
        }
        OnboardingStep.UnitSetup -> {
            // Unit changes go through the view model rather than straight to preferences.
            UnitSetupScreen(
                settings = unitSettingsPreferences.get(),
                showOnboardingActions = true,
                showGuideSummaryAction = false,
                showSecondaryGuideActions = false,
                onComplete = viewModel::advanceFromUnitSetup,
                onSettingsChanged = viewModel::saveUnitSettings,
            )
        }
        OnboardingStep.BindingGuide -> {
            BindingGuideScreen(
                onBack = viewModel::goBackFromBindingGuide,
                onDeviceScan = viewModel::onStartBinding,
            )
        }
        OnboardingStep.DeviceScan -> {
            DeviceScanScreen(
                navController = navController,
                showOnboardingActions = true,
                showGuideSummaryAction = true,
                onDeviceConnected = viewModel::onDeviceConnected,
                onBack = viewModel::goBackFromDeviceScan,
                onSkip = viewModel::skipBinding,
            )
        }
        // Done draws nothing here.
        OnboardingStep.Done -> Unit
    }
}
