package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase

class DebugViewModel(
    private val bleClient: BleClient,
    private val healthRepository: HealthRepository,
    private val database: AppDatabase,
    private val userRepository: UserRepository,
    private val appStateRepository: AppStateRepository,
    private val cloudDeviceRepository: CloudDeviceRepository,
    private val cloudProfileRepository: CloudProfileRepository,
    private val cloudAuthRepository: CloudAuthRepository,
    private val cloudBatchUploader: CloudBatchUploader,
    private val cloudDataApi: CloudDataApi
) : ViewModel() {

    private data class ResetCloudSyncInfo(
        val deviceId: String?,
        val hadServerDeviceId: Boolean
    )

    private data class CombinedState(
        val isLoading: Boolean,
        val syncState: SyncState,
        val clearState: ClearState,
        val cloudState: CloudTestState,
        val capabilityResult: String?,
        val isCheckingCapability: Boolean,
        val userConfigResult: String?,
        val isGettingUserConfig: Boolean,
        val bpCalibrationResult: String?,
        val isGettingBpCalibration: Boolean,
        val deviceInfoResult: String?,
        val isGettingDeviceInfo: Boolean,
        val nowStepResult: String?,
        val isGettingNowStep: Boolean,
        val logFileMode: AppLogger.LogFileMode,
        val toastMessage: String?,
        val messageLog: String?
    )

    // Builds the view model from the dependencies held by the application instance.
    class Factory : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory always builds a DebugViewModel whatever
         * modelClass asks for, so it should only be requested for DebugViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalStateException if the application instance has not been set yet, so
            // the factory has to run after the app has started.
            val instance = checkNotNull(RingApp.instance) { "RingApp instance is null" }
            return DebugViewModel(
                instance.bleClient,
                instance.healthRepository,
                AppDatabase.getInstance(instance),
                instance.userRepository,
                instance.appStateRepository,
                instance.cloudDeviceRepository,
                instance.cloudProfileRepository,
                instance.cloudAuthRepository,
                instance.cloudBatchUploader,
                instance.cloudDataApi
            ) as T
        }
    }

    companion object
}
