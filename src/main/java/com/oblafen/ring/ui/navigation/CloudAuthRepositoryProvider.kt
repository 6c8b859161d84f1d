/*
 * Remembers a getter that reads app.cloudAuthRepository on each call, returning its current value,
 * which may be null.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.CloudAuthRepository

@Composable
internal fun rememberCloudAuthRepositoryProvider(app: RingApp): () -> CloudAuthRepository? {
    return remember(app) { { app.cloudAuthRepository } }
}
