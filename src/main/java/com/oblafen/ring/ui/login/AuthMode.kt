package com.oblafen.ring.ui.login

/**
 * The kind of auth request that is pending (AuthUiState.pendingMode).
 */
enum class AuthMode {
    REGISTER,
}
