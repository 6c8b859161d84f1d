/*
 * Lists the stages of a sport command, from idle through in-flight to an outcome.
 */
package com.oblafen.ring.data.ble.contract

enum class SportControlFeedbackStatus {
    IDLE,
    IN_FLIGHT,
    SUCCESS,
    FAILED,
    UNCERTAIN
}
