/*
 * Builds a row-scoped composable label whose text depends on whether the user is a guest.
 */
package com.oblafen.ring.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

/**
 * The state is read inside the lambda, so the text follows guest changes on recomposition.
 */
internal fun logoutLabel(
    uiState: State<ProfileUiState>,
): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(
            if (uiState.value.isGuest) R.string.profile_logout_anyway else R.string.profile_logout_confirm
        )
    )
}
