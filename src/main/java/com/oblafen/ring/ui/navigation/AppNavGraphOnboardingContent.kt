/*
 * Shows onboarding one screen at a time, choosing the screen from the current step of an
 * OnboardingViewModel. The view model is built through a factory that holds both repositories, the
 * application context and the app's cloud auth repository. Every screen callback except the
 * language-settings handler is an action object wrapping that view model. The screen changes only
 * when currentStep emits a new step. The language and unit steps read unit settings through one
 * shared UnitSettingsPreferences instance.
 */
package com.oblafen.ring.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.oblafen.ring.RingApp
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

@Composable
internal fun AppNavGraphOnboardingContent(
    appStateRepository: AppStateRepository,
    userRepository: UserRepository,
    onRequestLogin: () -> Unit,
    navController: NavHostController,
) {
    val context = LocalContext.current
    // The application object must be a RingApp; otherwise the cast throws ClassCastException
    // before any screen is drawn.
    val ringApp = context.applicationContext as RingApp
    val viewModel = androidx.lifecycle.viewmodel.compose.viewModel<OnboardingViewModel>(
        factory = remember(appStateRepository, userRepository) {
            OnboardingViewModelFactory(
                applicationContext = context.applicationContext,
                appStateRepository = appStateRepository,
                userRepository = userRepository,
                cloudAuthRepository = ringApp.cloudAuthRepository,
            )
        },
    )

    // Each new step value recomposes this function and switches the branch taken in the when
    // below.
    val currentStep by viewModel.currentStep.collectAsState()
    // It is remembered without keys, so one instance lives as long as this composition and is
    // shared by the language and unit steps.
    val unitSettingsPreferences = remember { UnitSettingsPreferences(context.applicationContext) }
    // Back is intercepted only on the first step, where it brings up the login screen. On later
    // steps the default back handling applies.
    BackHandler(enabled = currentStep == OnboardingStep.LanguageSetup, onBack = onRequestLogin)

    when (currentStep) {
        OnboardingStep.LanguageSetup -> {
            // Each change is saved, the providers refresh and the locale is applied at once, so
            // the next steps already show the chosen language.
            LocaleSetupScreen(
                initialSettings = unitSettingsPreferences.get(),
                autoSave = true,
                onSettingsChange = ApplyUnitSettingsAction(unitSettingsPreferences, ringApp, context),
                onComplete = CompleteLanguageSetupAction(viewModel),
            )
        }
        OnboardingStep.BluetoothPermission -> {
            BluetoothPermissionScreen(
                showBack = true,
                onBack = PreviousStepAction(viewModel),
                onComplete = CompleteCurrentStepAction(viewModel),
            )
        }
        OnboardingStep.UserInfoSetup -> {
            UserInfoSetupScreen(
                showBack = true,
                onBack = PreviousStepAction2(viewModel),
                onComplete = CompleteUserInfoSetupAction(viewModel),
            )
        }
        OnboardingStep.UnitSetup -> {
            // The settings are read from storage on every recomposition of this step, so they
            // reflect what the language step last saved.
            UnitSetupScreen(
                settings = unitSettingsPreferences.get(),
                showBack = true,
                onBack = PreviousStepAction3(viewModel),
                onComplete = CompleteUnitSetupAction(viewModel),
            )
        }
        // This step gets no showBack or onBack, only onSkip and onStartBinding.
        OnboardingStep.BindingGuide -> {
            BindingGuideScreen(
                onSkip = SkipAllAction(viewModel),
                onStartBinding = CompleteCurrentStepAction2(viewModel),
            )
        }
        // This is the only step that receives navController, and it also gets the two onboarding
        // flags set to true.
        OnboardingStep.DeviceScan -> {
            DeviceScanScreen(
                navController = navController,
                showOnboardingActions = true,
                showGuideSummaryAction = true,
                onDeviceConnected = CompleteDeviceBindingAction(viewModel),
                onBack = PreviousStepAction4(viewModel),
                onSkip = SkipAllAction2(viewModel),
            )
        }
        // Done draws nothing here.
        OnboardingStep.Done -> Unit
    }
}
