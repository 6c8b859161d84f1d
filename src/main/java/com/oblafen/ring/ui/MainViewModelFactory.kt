/*
 * Builds the main screen's view model from the repositories, providers, database and two flows
 * given to the constructor. ViewModelProvider calls create with the requested class. Every call
 * returns a new MainViewModel that shares these same dependency instances, and any unrelated class
 * is rejected.
 */
package com.oblafen.ring.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.oblafen.ring.data.health.analysis.AiAnalysisTextResolver
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.user.UserSettingsProvider
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.repository.AiAnalysisRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.repository.HealthOverviewRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.user.UserRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The factory only stores these references; it never collects either flow itself.
 */
class MainViewModelFactory(
    private val userRepository: UserRepository,
    private val deviceRepository: DeviceRepository,
    private val healthRepository: HealthRepository,
    private val sportRepository: SportRepository,
    private val healthOverviewRepository: HealthOverviewRepository,
    private val aiAnalysisRepository: AiAnalysisRepository,
    private val aiAnalysisTextResolver: AiAnalysisTextResolver,
    private val userSettingsProvider: UserSettingsProvider,
    private val appDateProvider: AppDateProvider,
    private val db: AppDatabase,
    private val connectStateFlow: Flow<Int>,
    private val appForegroundFlow: StateFlow<Boolean>
) : ViewModelProvider.Factory {
    /**
     * T is erased at runtime, so the cast cannot be checked; the isAssignableFrom test below is
     * what makes it sound.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True for MainViewModel or any of its supertypes, so a request for ViewModel::class.java
        // also receives a MainViewModel.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            return MainViewModel(
                userRepository,
                deviceRepository,
                healthRepository,
                sportRepository,
                healthOverviewRepository,
                aiAnalysisRepository,
                aiAnalysisTextResolver,
                userSettingsProvider,
                appDateProvider,
                db,
                connectStateFlow,
                appForegroundFlow
            ) as T
        }
        // Reached for any other ViewModel subclass; the message names the requested class.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
