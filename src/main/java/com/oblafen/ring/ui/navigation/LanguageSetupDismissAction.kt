/*
 * Remembers an action that sets showAuthentication to false, keyed on that state object so
 * recompositions reuse the lambda.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberAuthenticationDismissAction(showAuthentication: MutableState<Boolean>): () -> Unit {
    return remember(showAuthentication) {
        { showAuthentication.value = false }
    }
}
