/*
 * Holds the debug cloud-test state: one Boolean flag per cloud or database operation, a nullable
 * self-test result, two pending counters and a nullable server device id.
 */
package com.oblafen.ring.ui.profile.debug

/**
 * With the defaults, every flag is false, both counts are 0, and the self-test result and server
 * device id are null until copy() sets them.
 */
data class CloudTestState(
    val isBindingDevice: Boolean = false,
    val isUpdatingProfile: Boolean = false,
    val isUpdatingAppState: Boolean = false,
    val isUpdatingHealthSettings: Boolean = false,
    val isUploadingHeartRate: Boolean = false,
    val isUploadingBloodOxygen: Boolean = false,
    val isUploadingBloodPressure: Boolean = false,
    val isUploadingBloodSugar: Boolean = false,
    val isUploadingHrv: Boolean = false,
    val isUploadingPressure: Boolean = false,
    val isResettingCloudState: Boolean = false,
    val isRunningSportDbSelfTest: Boolean = false,
    val sportDbSelfTestResult: String? = null,
    val outboxPendingCount: Int = 0,
    val batchPendingCount: Int = 0,
    val serverDeviceId: String? = null
)
