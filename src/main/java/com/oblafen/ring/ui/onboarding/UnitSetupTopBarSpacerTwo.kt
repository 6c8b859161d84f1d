/*
 * Adds a fixed 32 dp horizontal gap inside a Row; because it is private, only code in this file
 * can call it.
 */
package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.UnitSetupTopBarSpacerTwo() {
    // 占位
    Spacer(Modifier.width(32.dp))
}
