/*
 * Electrode contact states for ECG, with UNKNOWN as the default.
 */
package com.oblafen.ring.data.ble.contract

enum class EcgElectrodeStatus { GOOD, OFF, FAULT, UNKNOWN }
