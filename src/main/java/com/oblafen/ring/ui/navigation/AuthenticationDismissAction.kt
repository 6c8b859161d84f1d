package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Remembers an action that hides the authentication layer.
 */
@Composable
internal fun rememberDismissAction(showAuthentication: MutableState<Boolean>): () -> Unit {
    // Keyed on the state object, so the same lambda is reused until another MutableState is
    // passed.
    return remember(showAuthentication) { { showAuthentication.value = false } }
}
