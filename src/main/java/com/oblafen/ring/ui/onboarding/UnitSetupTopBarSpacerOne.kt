/*
 * Takes up a fixed 32 dp of width in a Row; as a private RowScope extension, it is usable only
 * within this file.
 */
package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.UnitSetupTopBarSpacerOne() {
    // 顶部栏占位
    Spacer(Modifier.width(32.dp))
}
