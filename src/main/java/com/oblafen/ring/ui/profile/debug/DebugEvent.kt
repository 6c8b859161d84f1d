/*
 * Lists every action the debug page can request as one sealed hierarchy, so DebugViewModel.onEvent
 * can branch on each case. All but one are payload-free data objects, which compare by identity
 * and can be matched in a when without an is check.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.core.logging.AppLogger

/**
 * 调试页的交互事件；DebugViewModel.onEvent 对每个事件执行一个动作。
 */
sealed interface DebugEvent {
    data object SyncSleep : DebugEvent
    data object SyncSteps : DebugEvent
    data object SyncHeartRate : DebugEvent
    data object SyncBloodPressure : DebugEvent
    data object SyncPressure : DebugEvent
    data object SyncComposite : DebugEvent
    data object SyncSportRaw : DebugEvent
    data object ClearSleep : DebugEvent
    data object ClearSteps : DebugEvent
    data object ClearHeartRate : DebugEvent
    data object ClearBloodOxygen : DebugEvent
    data object ClearBloodPressure : DebugEvent
    data object ClearHrv : DebugEvent
    data object ClearTemperature : DebugEvent
    data object ClearPressure : DebugEvent
    data object ClearBloodSugar : DebugEvent
    data object BackfillBloodSugarStatus : DebugEvent
    data object RebuildBloodSugarSummary : DebugEvent
    data object ClearYesterdayAiAnalysis : DebugEvent
    data object RegenerateAiAnalysis : DebugEvent
    data object SelectPreviousMockDate : DebugEvent
    data object SelectNextMockDate : DebugEvent
    data object GenerateMockHealthData : DebugEvent
    data object CheckCapability : DebugEvent
    data object GetUserConfig : DebugEvent
    data object GetBpCalibration : DebugEvent
    data object GetDeviceInfo : DebugEvent
    data object GetNowStep : DebugEvent
    data object StartRealUploadSport : DebugEvent
    data object StopRealUploadSport : DebugEvent
    data object CloudBindDevice : DebugEvent
    data object CloudUpdateProfile : DebugEvent
    data object CloudUpdateAppState : DebugEvent
    data object CloudUpdateHealthSettings : DebugEvent
    data object CloudRefreshStats : DebugEvent
    data object CloudResetSyncState : DebugEvent
    data object CloudSportDbSelfTest : DebugEvent
    data object CloudUploadHeartRate : DebugEvent
    data object CloudUploadBloodOxygen : DebugEvent
    data object CloudUploadBloodPressure : DebugEvent
    data object CloudUploadBloodSugar : DebugEvent
    data object CloudUploadHrv : DebugEvent
    data object CloudUploadPressure : DebugEvent
    /**
     * This is the only event that carries data: the AppLogger.LogFileMode to apply.
     */
    data class SetLogFileMode(val mode: AppLogger.LogFileMode) : DebugEvent
    /**
     * Sent by the page after it has shown a toast, like the ClearToast event on the profile
     * screen.
     */
    data object ClearToast : DebugEvent
}
