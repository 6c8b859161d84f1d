/*
 * Renders the binding guide start text in the theme's medium title style; callable only inside a
 * Row, from within this file.
 */
package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

@Composable
private fun RowScope.BindingGuideStartLabel() {
    Text(
        text = stringResource(R.string.onboarding_binding_start),
        style = MaterialTheme.typography.titleMedium,
    )
}
