/*
 * Contact reading for one sensor; UNKNOWN means no code was given.
 */
package com.oblafen.ring.data.ble.contract

enum class WearSensorContactStatus {
    CONTACT,
    OFF,
    FAULT,
    UNKNOWN,
}
