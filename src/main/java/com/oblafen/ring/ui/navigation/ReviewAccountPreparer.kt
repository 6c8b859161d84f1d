/*
 * Remembers a reference to app.prepareReviewAccountIfNeeded, which suspends, so callers must
 * invoke it from a coroutine.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.ring.RingApp

@Composable
internal fun rememberReviewAccountPreparer(app: RingApp): suspend (String) -> Unit {
    return remember(app) { app::prepareReviewAccountIfNeeded }
}
