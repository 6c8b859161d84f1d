/*
 * Lists the four sport control commands that SportControlFeedback refers to.
 */
package com.oblafen.ring.data.ble.contract

enum class SportControlCommand {
    START,
    PAUSE,
    RESUME,
    STOP
}
