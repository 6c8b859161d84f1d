/*
 * Lets composables read a RingSportController from composition; the value is null unless an
 * ancestor provides one.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.oblafen.ring.data.ble.contract.RingSportController

val LocalRingSportController: ProvidableCompositionLocal<RingSportController?> =
    staticCompositionLocalOf<RingSportController?> { null }
