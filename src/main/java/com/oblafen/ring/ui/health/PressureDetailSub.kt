/*
 * The sub line of a detail row holds either a pressure class or plain text.
 */
package com.oblafen.ring.ui.health

internal sealed interface PressureDetailSub {
    data class Classify(val key: PressureClass) : PressureDetailSub
    data class Text(val value: String) : PressureDetailSub
}
