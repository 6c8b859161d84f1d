/*
 * Lists the classes a pressure reading can fall into, including no class.
 */
package com.oblafen.ring.ui.health

internal enum class PressureClass {
    NO_CLASS,
    RELAXED,
    MEDIUM,
    HIGH,
}
