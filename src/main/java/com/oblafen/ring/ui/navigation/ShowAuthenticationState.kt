/*
 * Each invoke() returns a new, unremembered Boolean state starting at false.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowAuthenticationState {
    operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
