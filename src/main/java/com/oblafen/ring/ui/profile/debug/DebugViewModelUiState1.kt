/*
 * Packs five debug state values into a list whose order debugViewModelUiState4 reads back by
 * index.
 */
package com.oblafen.ring.ui.profile.debug

internal fun debugViewModelUiState1(
    isLoading: Boolean,
    syncState: SyncState,
    clearState: ClearState,
    capabilityResult: String?,
    isCheckingCapability: Boolean,
): List<Any?> = listOf(
    isLoading,
    syncState,
    clearState,
    capabilityResult,
    isCheckingCapability
)
