/*
 * Renders the shared next text in the theme's medium title style; callable only inside a Row, from
 * within this file.
 */
package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

@Composable
private fun RowScope.UserInfoSetupNextLabel() {
    Text(text = stringResource(R.string.common_next), style = MaterialTheme.typography.titleMedium)
}
