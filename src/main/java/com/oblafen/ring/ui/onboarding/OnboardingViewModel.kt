/*
 * Runs the app's first-run setup as a ViewModel that exposes the current step and a completion
 * flag as StateFlows. Each public complete method saves its step's data in a viewModelScope
 * coroutine, then advances through the private nextStep transition table. If a save fails, the
 * error is logged and the step stays where it is. Boolean flags drop repeated calls while a save
 * is still running. Advancing past DeviceScan, or calling skipAll, saves onboarding completion and
 * then moves to Done.
 */
package com.oblafen.ring.ui.onboarding

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.domain.user.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val applicationContext: Context,
    private val appStateRepository: AppStateRepository,
    private val userRepository: UserRepository,
    private val cloudAuthRepository: CloudAuthRepository? = null
) : ViewModel() {
    /**
     * Each flag is set before its coroutine launches and cleared in finally, so a second call made
     * while the first is still running returns at once instead of queueing.
     */
    private var isCompletingOnboarding = false
    private var isSavingUserInfo = false
    private var isSavingLanguageSettings = false
    private var isSavingUnitSettings = false

    private val _currentStep = MutableStateFlow(OnboardingStep.LanguageSetup)
    val currentStep: StateFlow<OnboardingStep> = _currentStep.asStateFlow()

    private val _onboardingCompleted = MutableStateFlow(false)
    val onboardingCompleted: StateFlow<Boolean> = _onboardingCompleted.asStateFlow()

    fun completeLanguageSetup(settings: UnitSettings) {
        if (isSavingLanguageSettings) return
        isSavingLanguageSettings = true
        viewModelScope.launch {
            try {
                // Passes false as the second argument, whereas completeUnitSetup passes true and
                // also sets isSetupCompleted, so only the unit step marks the settings setup as
                // finished.
                UnitSettingsPreferences(applicationContext).save(settings, false)
                // The providers are refreshed after the save so they read the new values; if
                // getInstance returns null, the refresh is skipped and the flow continues.
                RingApp.getInstance()?.apply {
                    userSettingsProvider.refresh()
                    appDateProvider.refresh()
                }
                // The locale changes only after the save has returned, so an exception in the save
                // skips both the language switch and the advance.
                AppLocaleManager.setLanguage(settings.languageTag)
                AppLogger.i("Onboarding", "language settings saved: language=${settings.languageTag}")
                nextStep()
            } catch (e: Exception) {
                AppLogger.e("Onboarding", "save language settings failed", e)
            } finally {
                isSavingLanguageSettings = false
            }
        }
    }

    fun completeUnitSetup(settings: UnitSettings) {
        if (isSavingUnitSettings) return
        isSavingUnitSettings = true
        viewModelScope.launch {
            try {
                val firstUnitSettingsSaved = UnitSettingsPreferences(applicationContext)
                firstUnitSettingsSaved.save(settings, true)
                // Marking setup completed here, after the save, means a failed save leaves the
                // flag untouched.
                firstUnitSettingsSaved.isSetupCompleted = true
                RingApp.getInstance()?.apply {
                    userSettingsProvider.refresh()
                    appDateProvider.refresh()
                }
                AppLogger.i(
                    "Onboarding",
                    "unit settings saved for device sync: " +
                        "region=${settings.regionCode}, " +
                        "timezone=${settings.timezoneId}, " +
                        "distance=${settings.distanceUnit}, " +
                        "weight=${settings.weightUnit}, " +
                        "temperature=${settings.temperatureUnit}, " +
                        "timeFormat=${settings.timeFormat}, " +
                        "bloodSugar=${settings.bloodSugarUnit}, " +
                        "uricAcid=${settings.uricAcidUnit}"
                )
                nextStep()
            } catch (e: Exception) {
                AppLogger.e("Onboarding", "save unit settings failed", e)
            } finally {
                isSavingUnitSettings = false
            }
        }
    }

    /**
     * Used for steps with nothing to save, for example BluetoothPermission to UserInfoSetup; on
     * DeviceScan it starts completeOnboarding instead of moving on.
     */
    fun completeCurrentStep() {
        nextStep()
    }

    fun previousStep() {
        // The backward table keeps LanguageSetup and Done where they are, and sends both
        // DeviceScan and BindingGuide back to UnitSetup.
        _currentStep.value = when (_currentStep.value) {
            OnboardingStep.LanguageSetup -> OnboardingStep.LanguageSetup
            OnboardingStep.BluetoothPermission -> OnboardingStep.LanguageSetup
            OnboardingStep.UserInfoSetup -> OnboardingStep.BluetoothPermission
            OnboardingStep.UnitSetup -> OnboardingStep.UserInfoSetup
            OnboardingStep.DeviceScan -> OnboardingStep.UnitSetup
            OnboardingStep.BindingGuide -> OnboardingStep.UnitSetup
            OnboardingStep.Done -> OnboardingStep.Done
        }
    }

    fun completeUserInfoSetup(
        nickname: String,
        sex: Int,
        height: Int,
        weight: Int,
        age: Int,
        skinColor: Int
    ) {
        // A nickname such as "  " trims to empty and returns before the flag is set, so the user
        // can correct it and call again.
        if (isSavingUserInfo) return
        val trimmedNickname = nickname.trim()
        if (trimmedNickname.isEmpty()) {
            AppLogger.w("Onboarding", "save user info blocked: nickname is required")
            return
        }

        isSavingUserInfo = true
        viewModelScope.launch {
            try {
                // The guest account must exist before the body-info update, which reads and
                // changes the current account.
                userRepository.ensureGuestAccount()
                val result = userRepository.updateUserBodyInfoWithSyncFlag(
                    trimmedNickname,
                    height,
                    weight,
                    sex,
                    age,
                    skinColor
                )
                // A failed Result is only logged here, while thrown exceptions reach the catch
                // below; in both cases the step does not advance.
                result.onSuccess { account ->
                    appStateRepository.setUserInfoSetupCompleted(true)
                    AppLogger.i(
                        "Onboarding",
                        "user info saved for device sync: " +
                            "pending=${account.pendingDeviceSync}, height=${account.height}, " +
                            "weight=${account.weight}, sex=${account.sex}, " +
                            "age=${account.age}, skinColor=${account.skinColor}"
                    )
                    // The refresh runs in its own coroutine and is not awaited, so nextStep runs
                    // right away and a refresh failure never blocks onboarding.
                    triggerCloudSessionRefresh()
                    nextStep()
                }.onFailure { throwable ->
                    AppLogger.e("Onboarding", "save user info for device sync failed", throwable)
                }
            } catch (e: Exception) {
                AppLogger.e("Onboarding", "save user info failed", e)
            } finally {
                isSavingUserInfo = false
            }
        }
    }

    private fun triggerCloudSessionRefresh() {
        // Does nothing when no cloud repository was supplied, since the constructor defaults it to
        // null.
        val repo = cloudAuthRepository ?: return
        viewModelScope.launch {
            try {
                // If there is no current user, the refresh ends without logging.
                val account = userRepository.getCurrentUser() ?: return@launch
                val result = repo.refreshAuthenticatedSession(account)
                if (result.isSuccess) {
                    AppLogger.i("Onboarding", "cloud session refreshed after user info setup")
                } else {
                    AppLogger.w("Onboarding", "cloud session refresh failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                AppLogger.e("Onboarding", "triggerCloudSessionRefresh failed", e)
            }
        }
    }

    /**
     * Has no in-progress flag. It saves the binding flag, then advances, for example from
     * BindingGuide to DeviceScan, or from DeviceScan into completeOnboarding.
     */
    fun completeDeviceBinding() {
        viewModelScope.launch {
            try {
                appStateRepository.setDeviceBindingCompleted(true)
                nextStep()
            } catch (e: Exception) {
                AppLogger.e("Onboarding", "save device binding completion failed", e)
            }
        }
    }

    private fun nextStep() {
        // DeviceScan does not advance by itself: it requests completion and stays at DeviceScan
        // until the asynchronous save sets Done.
        _currentStep.value = when (_currentStep.value) {
            OnboardingStep.LanguageSetup -> OnboardingStep.BluetoothPermission
            OnboardingStep.BluetoothPermission -> OnboardingStep.UserInfoSetup
            OnboardingStep.UserInfoSetup -> OnboardingStep.UnitSetup
            OnboardingStep.UnitSetup -> OnboardingStep.DeviceScan
            OnboardingStep.DeviceScan -> {
                completeOnboarding()
                OnboardingStep.DeviceScan
            }
            OnboardingStep.BindingGuide -> OnboardingStep.DeviceScan
            OnboardingStep.Done -> OnboardingStep.Done
        }
    }

    private fun completeOnboarding() {
        // Returns early while a completion save is running or after one has succeeded, so skipAll
        // and a DeviceScan advance together save only once.
        if (isCompletingOnboarding || _onboardingCompleted.value) return
        isCompletingOnboarding = true
        viewModelScope.launch {
            try {
                appStateRepository.setOnboardingCompleted(true)
                // Both values change only after setOnboardingCompleted returns; on failure neither
                // changes, and finally clears the flag so the call can be retried.
                _onboardingCompleted.value = true
                _currentStep.value = OnboardingStep.Done
            } catch (e: Exception) {
                AppLogger.e("Onboarding", "save onboarding completion failed", e)
            } finally {
                isCompletingOnboarding = false
            }
        }
    }

    fun skipAll() {
        // Callable from any step; the second log only means the save was launched, not that it
        // finished.
        AppLogger.d("Onboarding", "skipAll called, currentStep=${_currentStep.value}")
        completeOnboarding()
        AppLogger.d("Onboarding", "skipAll persistence requested")
    }
}
