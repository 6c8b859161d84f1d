package com.oblafen.ring.ui.profile.debug

/** 仅存储各项同步开关 */
data class SyncState(
    val isSyncingSleep: Boolean = false,
    val isSyncingSteps: Boolean = false,
    val isSyncingHeartRate: Boolean = false,
    val isSyncingBloodPressure: Boolean = false,
    val isSyncingPressure: Boolean = false,
    val isSyncingComposite: Boolean = false,
    val isSyncingSportRaw: Boolean = false,
)
