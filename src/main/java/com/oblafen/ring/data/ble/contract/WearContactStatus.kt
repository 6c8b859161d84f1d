/*
 * Overall wear result from both sensors; NOT_WORN and FAULT need attention.
 */
package com.oblafen.ring.data.ble.contract

enum class WearContactStatus {
    WORN,
    NOT_WORN,
    FAULT,
    UNKNOWN,
}
