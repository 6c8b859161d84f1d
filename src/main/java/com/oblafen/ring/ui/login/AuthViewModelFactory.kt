/*
 * Creates AuthViewModel instances for the ViewModel provider, passing in the stored service and
 * login email.
 */
package com.oblafen.ring.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AuthViewModelFactory(
    private val service: AuthUiService,
    private val initialLoginEmail: String = "",
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class fails here, so the cast below is reached only for
        // AuthViewModel.
        require(modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            "Unsupported ViewModel: ${modelClass.name}"
        }
        return AuthViewModel(service, initialLoginEmail) as T
    }
}
