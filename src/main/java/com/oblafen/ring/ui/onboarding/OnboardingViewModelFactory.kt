/*
 * Supplies ViewModelProvider with OnboardingViewModel instances built from the factory's stored
 * context and repositories; any other requested class is rejected.
 */
package com.oblafen.ring.ui.onboarding

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.user.UserRepository

class OnboardingViewModelFactory(
    private val applicationContext: Context,
    private val appStateRepository: AppStateRepository,
    private val userRepository: UserRepository,
    private val cloudAuthRepository: CloudAuthRepository? = null,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is also true when a supertype such as ViewModel is requested, which keeps the
        // unchecked cast to T valid.
        if (modelClass.isAssignableFrom(OnboardingViewModel::class.java)) {
            // cloudAuthRepository may be null, as it is when the factory is built without one.
            return OnboardingViewModel(
                applicationContext = applicationContext,
                appStateRepository = appStateRepository,
                userRepository = userRepository,
                cloudAuthRepository = cloudAuthRepository,
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
