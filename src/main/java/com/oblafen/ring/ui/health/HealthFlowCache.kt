/*
 * Collects a flow as lifecycle-aware Compose state, seeded from the view model's health detail
 * cache under cacheKey, and writes each new value back so later compositions start from it.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.oblafen.ring.ui.MainViewModel

import kotlinx.coroutines.flow.Flow

@Composable
internal fun <T> Flow<T>.collectHealthStateWithCache(
    cacheKey: String,
    model: MainViewModel?,
    initial: T,
): State<T> {
    // A null model or a cache miss starts from initial.
    val cached = model?.getHealthDetailCache<T>(cacheKey) ?: initial
    val state = collectAsStateWithLifecycle(cached)
    LaunchedEffect(cacheKey, state.value) {
        model?.putHealthDetailCache(cacheKey, state.value as Any)
    }
    return state
}
