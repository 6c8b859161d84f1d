package com.oblafen.ring.ui.health

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.health.analysis.AiAnalysisTextResolver
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.dao.DailyAnalysisDao
import com.oblafen.ring.data.user.UserSettingsProvider
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.date.SleepDateResolver
import com.oblafen.ring.domain.repository.AiAnalysisRepository
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.user.UserRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * Builds the AI analysis detail screen for one report date from the current user's latest device.
 */
class AiAnalysisDetailViewModel(
    private val userRepository: UserRepository,
    private val deviceRepository: DeviceRepository,
    private val healthRepository: HealthRepository,
    private val sportRepository: SportRepository,
    private val deviceCapabilityRepository: DeviceCapabilityRepository,
    private val dailyAnalysisDao: DailyAnalysisDao,
    private val aiAnalysisRepository: AiAnalysisRepository,
    private val aiAnalysisTextResolver: AiAnalysisTextResolver,
    private val appDateProvider: AppDateProvider,
    private val userSettingsProvider: UserSettingsProvider,
    initialDateKey: String? = null
) : ViewModel() {

    // A valid initial key is capped at today; anything else falls back to yesterday.
    private val dateKey = MutableStateFlow(
        initialDateKey
            ?.takeIf { isDbDateKey(it) }
            ?.coerceAtMost(appDateProvider.today().value)
            ?: appDateProvider.yesterday().value
    )

    /**
     * The flow tracks currentDateKey, so "next" becomes available once the day rolls over. The
     * initial value uses today() so it is correct before the first combine.
     */
    val dateNavigationState: StateFlow<AiAnalysisDateNavigationUiState> = combine(
        dateKey,
        appDateProvider.currentDateKey
    ) { selected, current ->
        AiAnalysisDateNavigationUiState(
            dateKey = selected,
            canGoNextDate = selected < current.value
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AiAnalysisDateNavigationUiState(dateKey.value, dateKey.value < appDateProvider.today().value)
    )

    /**
     * flatMapLatest cancels the previous date's queries whenever the date or the settings change.
     * The state is kept for 5 seconds after the last subscriber leaves, so a short resubscription
     * reuses the running queries.
     */
    val uiState: StateFlow<AiAnalysisDetailUiState> = combine(
        dateKey,
        userSettingsProvider.settings
    ) { selectedDate, settings ->
        DetailDisplaySettings(
            dayKey = selectedDate,
            languageTag = settings.languageTag,
            appTimeFormatter = AppTimeFormatter(
                zoneId = userSettingsProvider.currentZoneId(),
                use24Hour = settings.timeFormat == 0,
                locale = Locale.getDefault()
            )
        )
    }.flatMapLatest { settings ->
        val selectedDate = settings.dayKey
        val formatter = settings.appTimeFormatter
        val displayDate = formatDisplayDateForKey(selectedDate)
        // Upper bound of the report-date range passed to the daily summary queries.
        val nextDate = nextDbDate(selectedDate)
        // Sleep records and sleep analysis are read for the resolved sleep date, while activity,
        // heart rate, oxygen, temperature and daily analysis use the report date.
        val sleepDate = SleepDateResolver.sleepDateForReportDate(DateKey(selectedDate))
        AppLogger.d(
            "AiAnalysisDetail",
            "AI detail date selected: initialDate=${initialDateKey.orEmpty()}, reportDate=$selectedDate, sleepDate=$sleepDate"
        )
        userRepository.getCurrentUser().flatMapLatest { user ->
            if (user == null) {
                // Without a user only the date header is shown.
                flowOf(AiAnalysisDetailUiState(displayDate = displayDate))
            } else {
                deviceRepository.observeLatestDevice(user.userId).flatMapLatest { device ->
                    val deviceId = device?.resolvedDeviceId
                    // A blank resolved id is treated the same as having no device.
                    if (deviceId.isNullOrBlank()) {
                        flowOf(AiAnalysisDetailUiState(displayDate = displayDate))
                    } else {
                        val sleepFlow = healthRepository.observeSleep(user.userId, deviceId, sleepDate, sleepDate)
                        val stageFlow = healthRepository.observeSleepStagesByDate(user.userId, deviceId, sleepDate, sleepDate)
                        val dailyHealthFlow = combine(
                            sleepFlow,
                            stageFlow,
                            sportRepository.observeActivityDaily(user.userId, deviceId, selectedDate, nextDate),
                            healthRepository.observeHeartRateDailySummary(user.userId, deviceId, selectedDate, nextDate),
                            healthRepository.observeBloodOxygenDailySummary(user.userId, deviceId, selectedDate, nextDate)
                        ) { sleep, stages, activity, heartRate, bloodOxygen ->
                            PrimaryHealthData(sleep, stages, activity, heartRate, bloodOxygen)
                        }
                        // combine emits nothing until every source has emitted once. Emitting the
                        // cached capabilities first lets the screen render before the live
                        // capability flow produces its first value. An empty cache is skipped, so
                        // the screen still waits on the live flow.
                        val capabilityFlow = deviceCapabilityRepository.observeCapabilities(deviceId)
                            .onStart {
                                deviceCapabilityRepository.getCachedCapabilities(deviceId)
                                    ?.takeIf { capabilities -> capabilities.isNotEmpty() }
                                    ?.let { emit(it) }
                            }
                        // The analysis table is queried twice: once for the report date and once
                        // for the sleep date.
                        combine(
                            dailyHealthFlow,
                            healthRepository.observeTemperatureDailySummary(user.userId, deviceId, selectedDate, nextDate),
                            dailyAnalysisDao.observeAnalysisByDate(user.userId.toString(), selectedDate),
                            dailyAnalysisDao.observeAnalysisByDate(user.userId.toString(), sleepDate),
                            capabilityFlow
                        ) { daily, temperature, dailyAnalysis, sleepAnalysis, caps ->
                            buildUiState(
                                displayDate = displayDate,
                                dateKey = selectedDate,
                                deviceId = deviceId,
                                data = daily,
                                dailyAnalysis = dailyAnalysis,
                                sleepAnalysis = sleepAnalysis,
                                temperature = temperature,
                                capabilities = caps,
                                repository = aiAnalysisRepository,
                                textResolver = aiAnalysisTextResolver,
                                languageTag = settings.languageTag,
                                appTimeFormatter = formatter
                            )
                        }
                    }
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AiAnalysisDetailUiState())

    /**
     * Backward navigation has no lower bound.
     */
    fun showPreviousDate() {
        dateKey.value = DateKey(dateKey.value).plusDays(-1).value
    }

    fun showNextDate() {
        val next = DateKey(dateKey.value).plusDays(1).value
        // Date keys are compared as strings throughout this class, so they must sort in date
        // order. Forward navigation never passes today.
        if (next <= appDateProvider.today().value) {
            dateKey.value = next
        }
    }

    class Factory(
        private val initialDateKey: String? = null
    ) : ViewModelProvider.Factory {
        /**
         * The cast ignores modelClass, so this factory may only be used for this view model.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Creating the view model before the application instance is set throws.
            val app = RingApp.instance ?: error("RingApp instance is null")
            return AiAnalysisDetailViewModel(
                userRepository = app.userRepository,
                deviceRepository = app.deviceRepository,
                healthRepository = app.healthRepository,
                sportRepository = app.sportRepository,
                deviceCapabilityRepository = app.deviceCapabilityRepository,
                dailyAnalysisDao = AppDatabase.getInstance(app).dailyAnalysisDao(),
                aiAnalysisRepository = app.aiAnalysisRepository,
                aiAnalysisTextResolver = app.aiAnalysisTextResolver,
                appDateProvider = app.appDateProvider,
                userSettingsProvider = app.userSettingsProvider,
                initialDateKey = initialDateKey
            ) as T
        }
    }

}
