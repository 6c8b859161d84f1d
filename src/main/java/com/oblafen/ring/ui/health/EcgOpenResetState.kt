/*
 * Singleton factory that returns a new MutableState holding false on every call, never a shared
 * one.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** hasAppliedOpenReset 的初始状态（false）。 */
internal object EcgOpenResetState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
