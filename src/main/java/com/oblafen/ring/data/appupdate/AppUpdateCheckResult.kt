/*
 * Four outcomes of an update check; only Failed carries a message explaining the failure.
 */
package com.oblafen.ring.data.appupdate

sealed interface AppUpdateCheckResult {
    data object UpdatePrompted : AppUpdateCheckResult
    data object NoUpdate : AppUpdateCheckResult
    data object IgnoredByUser : AppUpdateCheckResult
    data class Failed(val message: String) : AppUpdateCheckResult
}
