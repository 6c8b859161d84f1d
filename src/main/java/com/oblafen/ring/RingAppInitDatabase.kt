/*
 * Builds the app's database-backed layer in one suspend pass. It opens AppDatabase, assigns each
 * repository onto RingApp, then wires the analysis, BLE and sport components, which read those
 * repositories back from the app. The order matters because later constructors take fields
 * assigned earlier, several through !!. After the sport orchestrator is started and woken,
 * dbInitialized is set and the dependent collectors and cloud auto-upload are started.
 */
package com.oblafen.ring

import android.os.SystemClock
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.BleConnectionSupervisor
import com.oblafen.ring.data.ble.DeviceSettingsSyncCoordinator
import com.oblafen.ring.data.ble.DeviceStatusManager
import com.oblafen.ring.data.ble.sport.DatabaseDrivenSportController
import com.oblafen.ring.data.ble.sport.OrchestratedSportControlAdapter
import com.oblafen.ring.data.ble.sport.SportRealtimeChannelCoordinator
import com.oblafen.ring.data.ble.sport.RingBleSportDeviceCommanding
import com.oblafen.ring.data.ble.sport.SportSessionOrchestrator
import com.oblafen.ring.data.ble.sport.SportSessionWakeReason
import com.oblafen.ring.data.health.analysis.AndroidAiComparisonTextProvider
import com.oblafen.ring.data.health.analysis.AssetHealthRuleContentResolver
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisCoordinator
import com.oblafen.ring.data.health.analysis.DefaultAiAnalysisTextResolver
import com.oblafen.ring.data.health.analysis.HealthRuleConfigAssetImporter
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.repository.ActivityDailySummaryRebuilder
import com.oblafen.ring.data.repository.AiAnalysisRepositoryImpl
import com.oblafen.ring.data.repository.DeviceCapabilityRepositoryImpl
import com.oblafen.ring.data.repository.DeviceRepositoryImpl
import com.oblafen.ring.data.repository.HealthOverviewRepositoryImpl
import com.oblafen.ring.data.repository.HealthRepositoryImpl
import com.oblafen.ring.data.repository.SportRepositoryImpl

/**
 * RingApp 数据库、业务仓库与后台编排初始化语义。
 */
internal class RingAppInitDatabase(private val app: RingApp) {
    suspend fun run() {
        // The monotonic elapsedRealtime clock is used, so wall-clock changes during startup do not
        // distort the cost logged at the end.
        val startedAt = SystemClock.elapsedRealtime()
        AppLogger.i("RingApp", "PERF database initialization start")
        // This one database instance is shared by every repository, DAO and coordinator built
        // below.
        val db = AppDatabase.getInstance(app)
        app._healthRepository = HealthRepositoryImpl(
            db,
            app.dispatcherProvider,
            MeasureIntervalMinutes(app),
            app.appDateProvider,
        )
        // rebuildAll returns the number of rebuilt days. The log line is written only for a
        // positive count, for example rebuiltDays=3, so a normal launch stays quiet.
        val rebuiltActivityDays = ActivityDailySummaryRebuilder(db, app.appDateProvider).rebuildAll()
        if (rebuiltActivityDays > 0) {
            AppLogger.i("RingApp", "activity summary recovery: rebuiltDays=$rebuiltActivityDays")
        }
        app._deviceRepository = DeviceRepositoryImpl(
            db.deviceDao(),
            app.dispatcherProvider,
        )
        app._deviceCapabilityRepository = DeviceCapabilityRepositoryImpl(
            db.deviceCapabilityDao(),
            app.dispatcherProvider,
        )
        app._healthOverviewRepository = HealthOverviewRepositoryImpl(db, app.dispatcherProvider.io)
        app._aiAnalysisRepository = AiAnalysisRepositoryImpl(
            db.dailyAnalysisDao(),
            app.dispatcherProvider.io,
            BeforeTenAmCheck(app),
        )
        // Imports health rule config from app assets into its DAO through seedIfEmpty before any
        // analysis component is built.
        HealthRuleConfigAssetImporter(
            context = app,
            dao = db.healthRuleConfigDao(),
            dispatcherProvider = app.dispatcherProvider,
        ).seedIfEmpty()
        // The same resolver instance is reused by both the text resolver and the daily analysis
        // coordinator.
        val ruleContentResolver = AssetHealthRuleContentResolver(app)
        val comparisonAnalysisTextProvider = AndroidAiComparisonTextProvider(app)
        app._aiAnalysisTextResolver = DefaultAiAnalysisTextResolver(
            healthRuleContentResolver = ruleContentResolver,
            comparisonTextProvider = comparisonAnalysisTextProvider,
        )
        // The !! relies on the capability repository assigned a few lines above.
        app.dailyHealthAnalysisCoordinator = DailyHealthAnalysisCoordinator(
            db = db,
            deviceCapabilityRepository = app._deviceCapabilityRepository!!,
            dispatcherProvider = app.dispatcherProvider,
            healthRuleContentResolver = ruleContentResolver,
            languageTagProvider = LanguageTagProvider(app),
            zoneIdProvider = ZoneIdProvider(app),
        )
        app._sportRepository = SportRepositoryImpl(
            db = db,
            dispatcherProvider = app.dispatcherProvider,
            appDateProvider = app.appDateProvider,
        )
        // This must be assigned before the orchestrator is built, because the orchestrator reads
        // it back from app as its realtimeChannel.
        app.sportRealtimeChannelCoordinator = SportRealtimeChannelCoordinator(
            requestRealtimeReport = app::requestRealtimeReport,
            releaseRealtimeReport = app::releaseRealtimeReport,
        )
        // Both repositories passed here were assigned earlier in this method. Moving this block
        // above them would make the !! throw.
        app.deviceStatusManager = DeviceStatusManager(
            deviceRepository = app._deviceRepository!!,
            capabilityRepository = app._deviceCapabilityRepository!!,
            app = app,
        )
        // Each consumer gets its own BleClientProvider(app) instance, and profile syncing is
        // delegated to app::syncCloudProfile.
        app.deviceSettingsSyncCoordinator = DeviceSettingsSyncCoordinator(
            context = app,
            userRepository = app.userRepository,
            bleClientProvider = BleClientProvider(app),
            scope = app.appScope,
            measurementStateProvider = MeasurementStateProvider(app),
            cloudProfileSyncer = app::syncCloudProfile,
        )
        // The supervisor receives the sport session DAO, HasActiveSportSessionCheck and
        // SportSessionWaker. These tie BLE connection handling to sport-session state.
        app.bleConnectionSupervisor = BleConnectionSupervisor(
            userRepository = app.userRepository,
            deviceRepository = app._deviceRepository!!,
            sportSessionDao = db.sportSessionDao(),
            isAppForeground = app.isAppForeground,
            bleClientProvider = BleClientProvider(app),
            scope = app.appScope,
            dispatcherProvider = app.dispatcherProvider,
            isSportActive = HasActiveSportSessionCheck(app),
            onSportConnectionEvent = SportSessionWaker(app),
            macAuthorizationValidator = MacAutoConnectValidator(app),
        )
        val sportSessionDao = db.sportSessionDao()
        val activeGuard = app.activeSportGuard
        // The orchestrator takes _sportRepository and the realtime channel coordinator from
        // earlier steps. It shares sportControllerConnectionReady with the controller below, so
        // both read the same connection flag.
        val sportOrchestrator = SportSessionOrchestrator(
            sportSessionDao = sportSessionDao,
            activeSportGuard = activeGuard,
            connectPreparePort = app::ensureBleInitialized,
            appScope = app.appScope,
            deviceStatusReader = app::loadOrchestratorContext,
            connectTrigger = ReconnectRequester(app),
            realtimeChannel = app.sportRealtimeChannelCoordinator,
            activeSessionWriter = app._sportRepository,
            connectStateReader = app.sportControllerConnectionReady,
            deviceCommanding = RingBleSportDeviceCommanding(app.bleClient),
        )
        // The orchestrator is published on app before the controller is built and before start().
        app.sportSessionOrchestrator = sportOrchestrator
        // The controller consumes the orchestrator's sessionEvents and routes control actions
        // through OrchestratedSportControlAdapter. That adapter holds a SportSessionWakeHandler
        // for the same orchestrator.
        app._sportController.value = DatabaseDrivenSportController(
            observeSession = SportSessionFlowProvider(app),
            orchestratorSessionEvents = sportOrchestrator.sessionEvents,
            realtimeData = app.sportControllerRealtimeData,
            connected = app.sportControllerConnectionReady,
            controlAdapter = OrchestratedSportControlAdapter(
                app._sportRepository!!,
                SportStartIdentityResolver(app),
                SportSessionWakeHandler(sportOrchestrator),
            ),
            persistRealtimeSample = app::appendRealtimeSample,
            scope = app.appScope,
        )
        // start() runs before the first wake, and the APP_STARTED reason marks this launch-time
        // wake.
        sportOrchestrator.start()
        sportOrchestrator.wake(SportSessionWakeReason.APP_STARTED)

        // 数据库、仓库与运动编排组装完成后放行数据库门禁，再启动依赖它们的采集任务。
        app.dbInitialized = true
        app.startRealtimeActivityCollectorIfReady()
        app.startSportMonitoringHeartbeatCollectorIfReady()
        // The cost is the elapsed time since startedAt. For example, a start at 1000 and an end at
        // 1350 logs cost=350ms.
        AppLogger.i(
            "RingApp",
            "PERF database initialization end cost=${SystemClock.elapsedRealtime() - startedAt}ms",
        )

        // Cloud auto-upload starts after the timing log, so its startup is not counted in the
        // reported database initialization cost.
        app.startCloudAutoUploadIfReady()
    }
}
