package com.oblafen.ring.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

/** Label of the "next" button on the device scan screen. */
@Composable
internal fun RowScope.DeviceScanNextLabel() = Text(
    stringResource(R.string.common_next),
    style = MaterialTheme.typography.titleMedium
)
