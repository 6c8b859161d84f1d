/*
 * Ring wear states from PPG, with UNKNOWN as the default.
 */
package com.oblafen.ring.data.ble.contract

enum class EcgPpgStatus { WORN, NOT_WORN, FAULT, UNKNOWN }
