/*
 * Outcomes that AccountDeletionService.delete returns, one for each way it ends.
 */
package com.oblafen.ring.data.cloud

enum class AccountDeletionResult {
    SUCCESS,
    REQUEST_FAILED,
    CLEANUP_FAILED,
    BUSY,
}
