/*
 * Describes the latest sport command outcome. By default the sequence is zero, the status is IDLE,
 * and command, session, type and message are null.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.domain.sport.AppSportType

data class SportControlFeedback(
    val commandSequence: Long = 0L,
    val command: SportControlCommand? = null,
    val status: SportControlFeedbackStatus = SportControlFeedbackStatus.IDLE,
    val sessionId: String? = null,
    val sportType: AppSportType? = null,
    val message: String? = null
)
