/*
 * Holds a session to recover. The app sport type is nullable, but the SDK integer type is not.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.domain.sport.AppSportType

data class SportRecoveryPrompt(
    val sessionId: String,
    val sportType: AppSportType?,
    val sdkSportType: Int
)
