/*
 * Holds the process-wide objects (repositories, BLE client, sync and cloud coordinators) and
 * starts them in stages. onCreate builds only objects that need no user data and registers
 * lifecycle, foreground and network callbacks. After consent, startRuntimeAfterConsent hands off
 * to the start-up path, and initializeAfterLocalIdentity then launches database and cloud setup in
 * parallel. Each later subsystem is created on demand behind its own Mutex and Boolean flag, so
 * repeated or concurrent calls build it once. Collectors and schedulers that need several
 * subsystems check every readiness flag and return early until all are set. Nullable backing
 * fields sit behind non-null accessors that throw NullPointerException if read before they are
 * filled.
 */
package com.oblafen.ring

import android.app.Application
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.MacAddressNormalizer
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.appupdate.AppUpdateCoordinator
import com.oblafen.ring.data.ble.BleConnectionSupervisor
import com.oblafen.ring.data.ble.DeviceSettingsSyncCoordinator
import com.oblafen.ring.data.ble.DeviceStatusManager
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.data.ble.model.BleRealtimeActivitySummary
import com.oblafen.ring.data.ble.model.SportMonitoringHeartbeat
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.data.ble.sport.ActiveSportGuard
import com.oblafen.ring.data.ble.sport.SportRealtimeChannelCoordinator
import com.oblafen.ring.data.ble.sport.SportSessionOrchestrator
import com.oblafen.ring.data.ble.sport.SportSessionOrchestratorContext
import com.oblafen.ring.data.ble.sport.SportSessionWakeReason
import com.oblafen.ring.data.ble.sport.resolveSportDeviceContext
import com.oblafen.ring.data.ble.sync.AutoSyncScheduler
import com.oblafen.ring.data.ble.sync.SyncCoordinator
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.ble.yucheng.YcSdkInitializer
import com.oblafen.ring.data.brand.BrandInfoApi
import com.oblafen.ring.data.brand.MockBrandInfoApi
import com.oblafen.ring.data.cloud.AccountDeletionResult
import com.oblafen.ring.data.cloud.AccountDeletionService
import com.oblafen.ring.data.cloud.ActiveWorkoutLogoutException
import com.oblafen.ring.data.cloud.CloudAppVersionRepository
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.cloud.CloudDeviceRepository
import com.oblafen.ring.data.cloud.CloudEcgRepository
import com.oblafen.ring.data.cloud.CloudLogRepository
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.data.cloud.DeviceAuthorizationRepository
import com.oblafen.ring.data.cloud.EmailAuthMetadata
import com.oblafen.ring.data.cloud.EmailAuthRepository
import com.oblafen.ring.data.cloud.toCloudUpdate
import com.oblafen.ring.data.cloud.batch.CloudAutoUploadScheduler
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisCoordinator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity
import com.oblafen.ring.data.remote.NetworkDependencies
import com.oblafen.ring.data.remote.NetworkModule
import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.repository.DefaultSyncDataPersister
import com.oblafen.ring.data.repository.SportRepositoryImpl
import com.oblafen.ring.data.review.ReviewAccountBootstrapService
import com.oblafen.ring.data.review.ReviewAccountPolicy
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.data.user.LocalIdentitySnapshot
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.data.user.UserRepositoryImpl
import com.oblafen.ring.data.user.UserSettingsProvider
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.repository.AiAnalysisRepository
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.repository.HealthOverviewRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.data.health.analysis.AiAnalysisTextResolver
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.ui.awaitConnectionReady
import com.oblafen.ring.ui.emitHomeDataSyncedEvents
import com.oblafen.ring.ui.emitHomeDataSyncing
import com.yucheng.ycbtsdk.YCBTClient
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 应用入口：持有进程级单例（仓库、BLE 客户端、同步协调器、云端仓库），
 * 并把各个后台任务类（RingAppInitDatabase、BleInitTask、CloudDeviceBindTask 等）接到一起。
 * 隐私同意之前只创建不访问数据的对象；运行时由 [startRuntimeAfterConsent] 启动。
 */
class RingApp : Application() {

    /** 首页同步完成原因。 */
    enum class SyncDataCompletedReason { PRIORITY_HOME_REFRESH }

    /**
     * Process-wide constants and the static handle to the running Application.
     */
    companion object {
        private const val TAG = "RingApp"
        /**
         * Passed by scheduleRealtimeActivitySummaryRefreshAfterSport to
         * realtimeActivitySummaryRefresh: 3000 ms after a workout ends.
         */
        private const val REALTIME_REFRESH_AFTER_SPORT_DELAY_MS = 3_000L
        /**
         * Indexed by SDK code minus one in getStateName: code 1 maps to "TimeOut" and code 10 to
         * "ReadWriteOK"; 0, negatives and codes above 10 fall outside the list.
         */
        private val BLE_STATE_NAMES = listOf(
            "TimeOut", "NotOpen", "Disconnect", "Disconnecting", "Connecting",
            "Connected", "ServiceDiscovered", "NotifyReady", "WriteReady", "ReadWriteOK",
        )

        /**
         * Assigned at the start of onCreate and null before it; only this class can set it.
         */
        var instance: RingApp? = null
            private set

        /**
         * The instance property already produces a JVM getter named getInstance, so this function
         * needs a different JVM name to avoid a signature clash.
         */
        @JvmName("instanceOrNull")
        fun getInstance(): RingApp? = instance
    }

    // ==================== 进程级基础对象（onCreate 创建） ====================
    val dispatcherProvider = DispatcherProvider()
    // Main-thread scope; a failing child is logged instead of crashing the process.
    val appScope = CoroutineScope(
        SupervisorJob() + dispatcherProvider.main +
            CoroutineExceptionHandler { _, error -> AppLogger.e(TAG, "app scope task failed", error) }
    )
    /**
     * Monotonic timestamp from elapsedRealtime taken in onCreate; used for the start-up PERF cost
     * logs.
     */
    private var appStartTime = 0L
    /**
     * Created in onCreate before appDateProvider, which receives it in its constructor.
     */
    lateinit var userSettingsProvider: UserSettingsProvider
    lateinit var appDateProvider: AppDateProvider
    lateinit var healthSettingsPreferences: HealthSettingsPreferences
    /**
     * Built in onCreate with isAppForeground and a cloud version lookup; onAppEnteredForeground
     * asks it to schedule an auto check.
     */
    lateinit var appUpdateCoordinator: AppUpdateCoordinator
    /**
     * Shared sport-state holder passed to the BLE client; its isActive result blocks logout,
     * account deletion and realtime uploads during a workout.
     */
    val activeSportGuard = ActiveSportGuard()
    val brandInfoApi: BrandInfoApi = MockBrandInfoApi()

    /**
     * Written only by onAppEnteredForeground and onAppEnteredBackground; the sync and upload
     * schedulers and the update coordinator read it through isAppForeground.
     */
    internal val _isAppForeground = MutableStateFlow(false)
    val isAppForeground: StateFlow<Boolean> = _isAppForeground.asStateFlow()
    /**
     * Public counter with no reads or writes in this class's own members.
     */
    var startedActivityCount = 0
    /** SDK 原始连接状态码的镜像（-1 表示未知）。 */
    val connectStateFlow = MutableStateFlow(-1)

    // ==================== 本地身份（同意后） ====================
    private var runtimeStarted = false
    /**
     * awaitLocalIdentityReady suspends until this deferred completes; a CompletableDeferred
     * completes once, and later complete calls return false.
     */
    val localIdentityReady = CompletableDeferred<Unit>()
    /**
     * Completed in the finally block of the cloud start-up coroutine, so awaitCloudAuthReady also
     * resumes when cloud setup fails.
     */
    private val cloudAuthReady = CompletableDeferred<Unit>()
    /**
     * Assigned in initializeAfterLocalIdentity; onAppEnteredForeground uses isInitialized on it to
     * tell whether the runtime has started.
     */
    lateinit var userRepository: UserRepository
    /**
     * Created before userRepository, which receives it as a constructor argument.
     */
    lateinit var appStateRepository: AppStateRepository

    // ==================== 数据库与仓库（RingAppInitDatabase 填充） ====================
    private val databaseInitMutex = Mutex()
    /**
     * Read without the lock as a fast path by ensureDatabaseInitialized, and by the collector and
     * upload readiness checks.
     */
    var dbInitialized = false
    /**
     * Nullable backing fields that database initialization fills; the matching non-null accessors
     * below depend on them.
     */
    var _healthRepository: HealthRepository? = null
    var _deviceRepository: DeviceRepository? = null
    var _deviceCapabilityRepository: DeviceCapabilityRepository? = null
    var _healthOverviewRepository: HealthOverviewRepository? = null
    var _aiAnalysisRepository: AiAnalysisRepository? = null
    var _aiAnalysisTextResolver: AiAnalysisTextResolver? = null
    var _sportRepository: SportRepositoryImpl? = null
    /**
     * These accessors use !!, so reading one before database initialization throws
     * NullPointerException; callers usually run ensureDatabaseInitialized first.
     */
    val healthRepository: HealthRepository get() = _healthRepository!!
    val deviceRepository: DeviceRepository get() = _deviceRepository!!
    val deviceCapabilityRepository: DeviceCapabilityRepository get() = _deviceCapabilityRepository!!
    val healthOverviewRepository: HealthOverviewRepository get() = _healthOverviewRepository!!
    val aiAnalysisRepository: AiAnalysisRepository get() = _aiAnalysisRepository!!
    val aiAnalysisTextResolver: AiAnalysisTextResolver get() = _aiAnalysisTextResolver!!
    /**
     * Exposes the concrete SportRepositoryImpl only through the SportRepository interface.
     */
    val sportRepository: SportRepository get() = _sportRepository!!
    lateinit var dailyHealthAnalysisCoordinator: DailyHealthAnalysisCoordinator
    internal lateinit var sportRealtimeChannelCoordinator: SportRealtimeChannelCoordinator
    /**
     * Nullable and written from outside; connection-state updates that arrive while it is null are
     * dropped by the BLE collector.
     */
    var deviceStatusManager: DeviceStatusManager? = null
    lateinit var deviceSettingsSyncCoordinator: DeviceSettingsSyncCoordinator
    var bleConnectionSupervisor: BleConnectionSupervisor? = null
    var sportSessionOrchestrator: SportSessionOrchestrator? = null
    /**
     * Public mutable flow; the collector in onCreate switches to the session events of whatever
     * controller is stored here last.
     */
    val _sportController = MutableStateFlow<RingSportController?>(null)
    val sportController: StateFlow<RingSportController?> = _sportController.asStateFlow()
    /**
     * Latest realtime sport sample and readiness flag, shared as plain mutable state flows.
     */
    val sportControllerRealtimeData = MutableStateFlow<SportRealtimeData?>(null)
    val sportControllerConnectionReady = MutableStateFlow(false)

    // ==================== BLE ====================
    private val bleInitMutex = Mutex()
    /**
     * Public start-up flags for the BLE stack; bleInitialized becomes true only after SDK init,
     * client init and callback registration all succeed.
     */
    var bleInitializing = false
    var bleInitialized = false
    /**
     * Created lazily by getOrCreateBleClient; a non-null value does not mean the SDK is
     * initialized.
     */
    var _bleClient: RingBleClient? = null
    /**
     * The property's default JVM getter name would clash with the getBleClient function below, so
     * it is renamed.
     */
    @get:JvmName("bleClientValue")
    val bleClient: RingBleClient get() = getOrCreateBleClient()
    /**
     * Serializes creation of syncCoordinator and autoSyncScheduler.
     */
    private val syncInitMutex = Mutex()
    /**
     * Assigned once in ensureSyncCoordinatorInitialized; getSyncCoordinator throws if it is read
     * earlier.
     */
    lateinit var syncCoordinator: SyncCoordinator
    /**
     * Created together with syncCoordinator and started at once.
     */
    var autoSyncScheduler: AutoSyncScheduler? = null
    /**
     * A non-null job means the collector was started; it is never cleared, so at most one
     * collector runs per process.
     */
    private var realtimeActivityCollectorJob: Job? = null
    /**
     * Same single-start rule as the activity collector, for the heartbeat collector.
     */
    private var heartbeatCollectorJob: Job? = null
    /**
     * Holds the pending post-workout refresh so a newer request can cancel it.
     */
    var realtimeActivityRefreshJob: Job? = null
    /**
     * Job references returned by the launch helpers and overwritten on each schedule call.
     */
    var dailyHealthAnalysisJob: Job? = null
    var foregroundCloudUploadJob: Job? = null

    // ==================== 云端 ====================
    private val cloudInitMutex = Mutex()
    /**
     * Set as the last step of initCloudSyncLocked, so a run that throws leaves it false and the
     * next initCloudSync retries.
     */
    var cloudInitialized = false
    /**
     * Kept non-null only after a complete cloud init; startCloudAutoUploadIfReady needs it to
     * build the ECG repository and data API.
     */
    private var networkDeps: NetworkDependencies? = null
    /**
     * Nullable until cloud init; the public read-only accessors below return null rather than
     * throw.
     */
    var _cloudAuthRepository: CloudAuthRepository? = null
    var _cloudDeviceRepository: CloudDeviceRepository? = null
    val cloudAuthRepository: CloudAuthRepository? get() = _cloudAuthRepository
    val cloudDeviceRepository: CloudDeviceRepository? get() = _cloudDeviceRepository
    var emailAuthRepository: EmailAuthRepository? = null
    var cloudProfileRepository: CloudProfileRepository? = null
    var cloudLogRepository: CloudLogRepository? = null
    var cloudBatchUploader: CloudBatchUploader? = null
    var cloudDataApi: SyncServerDataApi? = null
    var cloudAutoUploadScheduler: CloudAutoUploadScheduler? = null
    /**
     * Private services reached only through validateMacBeforeConnect,
     * ensureCloudAppVersionRepositoryReady and deleteCurrentAccount.
     */
    private var cloudAppVersionRepository: CloudAppVersionRepository? = null
    private var deviceAuthorizationRepository: DeviceAuthorizationRepository? = null
    private var accountDeletionService: AccountDeletionService? = null

    // ==================== UI 事件 ====================
    private val _accountDeletionInProgress = MutableStateFlow(false)
    /**
     * True only while deleteCurrentAccount waits for the service.
     */
    val accountDeletionInProgress: StateFlow<Boolean> = _accountDeletionInProgress.asStateFlow()
    private val _accountDeletionResult = MutableStateFlow<AccountDeletionResult?>(null)
    /**
     * Null while a deletion runs or before any deletion; otherwise holds the last outcome.
     */
    val accountDeletionResult: StateFlow<AccountDeletionResult?> = _accountDeletionResult.asStateFlow()
    private val _deviceChangedPromptEvent = MutableStateFlow<Unit?>(null)
    /**
     * One-shot prompt kept as state: StateFlow ignores equal values, so the prompt must be cleared
     * to null before Unit can signal again.
     */
    val deviceChangedPromptEvent: StateFlow<Unit?> = _deviceChangedPromptEvent.asStateFlow()
    /**
     * tryEmit never suspends; with no collector, or once eight undelivered notices are buffered,
     * the notice is lost.
     */
    private val _userNoticeEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val userNoticeEvents: Flow<String> = _userNoticeEvents.asSharedFlow()
    /**
     * Cold flow; each collector runs emitHomeDataSyncedEvents separately.
     */
    val homeDataSyncedEvents: Flow<Long> = flow { emitHomeDataSyncedEvents() }

    /**
     * Runs before consent and only builds objects that touch no user data, plus the callbacks that
     * feed foreground and network state.
     */
    override fun onCreate() {
        // Must run before anything else in onCreate.
        super.onCreate()
        // Set first so code reached from the objects and callbacks below can already use
        // RingApp.instance.
        instance = this
        appStartTime = SystemClock.elapsedRealtime()
        // User settings come first because the date provider takes them in its constructor.
        userSettingsProvider = UserSettingsProvider(UnitSettingsPreferences(this))
        appDateProvider = AppDateProvider(userSettingsProvider)
        healthSettingsPreferences = HealthSettingsPreferences(this)
        // Receives the foreground flow so its checks can follow app visibility; the lookup is a
        // bound invoke reference.
        appUpdateCoordinator = AppUpdateCoordinator(
            this, appScope, dispatcherProvider, isAppForeground, RingAppCloudVersionLookup(this)::invoke,
        )
        // Activity and process lifecycle observers drive the foreground flags and
        // startedActivityCount.
        registerActivityLifecycleCallbacks(ActivityTrackingCallbacks(this))
        ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessForegroundObserver(this))
        // If the ConnectivityManager service is null, the safe call skips registration and no
        // network wake callback exists.
        getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(CloudNetworkWakeCallback(this))
        // A finished workout triggers the delayed cloud upload and the activity summary refresh.
        appScope.launch {
            // flatMapLatest drops the previous controller's event stream when a new controller is
            // stored, so only the newest controller's session events count.
            _sportController.filterNotNull().flatMapLatest { it.sessionEvents }.collect {
                // Launched separately so the summary refresh below starts without waiting for the
                // delayed upload.
                appScope.launch { delayedCloudUploadAfterSport("sport_terminal") }
                // Invoked inline in the collector, so the next session event waits until it
                // returns.
                RealtimeSummaryScheduler(this@RingApp)()
            }
        }
    }

    // ==================== 启动：同意 → 本地身份 → 数据库 / 云端 ====================

    fun startRuntimeAfterConsent() {
        // The flag is set before the launch, so a second call made during start-up returns at
        // once; there is no reset.
        if (runtimeStarted) return
        runtimeStarted = true
        // AppDatabase.getInstance and the start-up work run on the IO dispatcher, not the
        // main-thread scope.
        appScope.launch(dispatcherProvider.io) {
            // Passes the database and the onCreate timestamp to the two-argument
            // startRuntimeAfterConsent.
            startRuntimeAfterConsent(AppDatabase.getInstance(this@RingApp), appStartTime)
        }
    }

    /**
     * Suspends until localIdentityReady is completed.
     */
    suspend fun awaitLocalIdentityReady() = localIdentityReady.await()

    /**
     * Suspends until cloud start-up ends, whether it succeeds or fails.
     */
    suspend fun awaitCloudAuthReady() = cloudAuthReady.await()

    /**
     * Must run before any use of userRepository or appStateRepository; it builds both from the
     * snapshot and then starts database and cloud setup concurrently.
     */
    fun initializeAfterLocalIdentity(db: AppDatabase, snapshot: LocalIdentitySnapshot, appStartTime: Long) {
        // Saved app state and body info are queued for the cloud upload's outbox.
        appStateRepository = AppStateRepository(db.appStateDao(), snapshot.appState) {
            // Until initCloudSyncLocked assigns cloudProfileRepository, the safe call makes this
            // callback do nothing.
            cloudProfileRepository?.queueAppStateUpdate(it.toCloudUpdate())
        }
        // Takes appStateRepository, so the app-state repository has to be created on the line
        // above first.
        userRepository = UserRepositoryImpl(db.userProfileDao(), dispatcherProvider, snapshot.user, appStateRepository) {
            // Profile changes go to the cloud queue only once cloudProfileRepository exists.
            cloudProfileRepository?.queueProfileUpdate(it)
        }
        // Reports the time from onCreate to this point using the monotonic clock.
        AppLogger.i(TAG, "PERF local identity ready cost=${SystemClock.elapsedRealtime() - appStartTime}ms")
        // Database and cloud setup run as independent coroutines, so neither waits for the other.
        appScope.launch(dispatcherProvider.io) { initializeDatabaseAfterLocalIdentity() }
        appScope.launch(dispatcherProvider.io) {
            // Completed even when cloud setup fails, so the start-up gate falls back to login.
            try {
                // Needs userRepository, which was assigned above.
                initializeCloudSyncAfterLocalIdentity()
            } catch (e: Exception) {
                AppLogger.e(TAG, "cloud runtime initialization failed", e)
            } finally {
                cloudAuthReady.complete(Unit)
            }
        }
    }

    /**
     * Double-checked: the unlocked flag read skips the mutex once initialized, and the second
     * check inside the lock stops a waiting caller from running init again.
     */
    suspend fun ensureDatabaseInitialized() {
        if (dbInitialized) return
        databaseInitMutex.withLock {
            // RingAppInitDatabase runs on IO even when the caller is on the main thread.
            if (!dbInitialized) withContext(dispatcherProvider.io) { RingAppInitDatabase(this@RingApp).run() }
        }
    }

    /**
     * Turns any Exception from database setup into false after logging, so screens can show an
     * error state instead of crashing.
     */
    suspend fun prepareHomeDatabaseRuntime(): Boolean = try {
        ensureDatabaseInitialized()
        true
    } catch (e: Exception) {
        AppLogger.e(TAG, "database runtime preparation failed", e)
        false
    }

    /**
     * Health screens use the same database preparation as the home screen.
     */
    suspend fun prepareHealthDatabaseRuntime(): Boolean = prepareHomeDatabaseRuntime()

    // ==================== BLE ====================

    fun getOrCreateBleClient(): RingBleClient =
        _bleClient ?: synchronized(this) {
            _bleClient ?: YcRingBleClient(dispatcherProvider, appScope, activeSportGuard).also { _bleClient = it }
        }

    @JvmName("bleClientOrCreate")
    fun getBleClient(): RingBleClient = getOrCreateBleClient()

    /**
     * Returns true at once when already initialized; otherwise BleInitTask runs under the mutex
     * and its result is returned, so only one attempt runs at a time.
     */
    suspend fun ensureBleInitialized(): Boolean = bleInitMutex.withLock {
        bleInitialized || BleInitTask(this)()
    }

    /**
     * The SDK is initialized on its own thread, then the client and both global SDK callbacks are
     * set up on main; any Exception logs and returns before the collectors start.
     */
    suspend fun initBleSdkAndClient(client: YcRingBleClient) {
        try {
            YcSdkInitializer.initializeOnSdkThread(this)
            withContext(dispatcherProvider.main) {
                client.initialize()
                YCBTClient.appRegisterConnectCallBack(BleConnectResponseCallback(this@RingApp))
                YCBTClient.appRegisterDeviceToAppCallBack(AppDataResponseHandler(this@RingApp))
            }
            // Reached only when every step above succeeded.
            bleInitialized = true
        } catch (e: Exception) {
            AppLogger.e(TAG, "BLE initialization failed", e)
            return
        }
        // Forwards each connection state to deviceStatusManager if it exists at that moment.
        appScope.launch { client.connectionState.collect { deviceStatusManager?.updateConnectionState(it) } }
        appScope.launch { startSportControllerBleBridge(client) }
        appScope.launch { collectSportRealtimeData(client) }
        // These return without starting while the database is not initialized, so they must be
        // called again once it is.
        startRealtimeActivityCollectorIfReady()
        startSportMonitoringHeartbeatCollectorIfReady()
    }

    /** BLE 与数据库都就绪后才启动，只启动一次。 */
    fun startRealtimeActivityCollectorIfReady() {
        val client = _bleClient
        // Example: BLE ready but dbInitialized false means an early return and
        // realtimeActivityCollectorJob stays null, so a later call can still start it.
        if (client == null || !bleInitialized || !dbInitialized || realtimeActivityCollectorJob != null) return
        realtimeActivityCollectorJob = appScope.launch { collectRealtimeActivitySummaries(client) }
    }

    /**
     * Same four-condition gate as the activity collector.
     */
    fun startSportMonitoringHeartbeatCollectorIfReady() {
        val client = _bleClient
        if (client == null || !bleInitialized || !dbInitialized || heartbeatCollectorJob != null) return
        // Delegates to the suspend overload of the same name that takes the client.
        heartbeatCollectorJob = appScope.launch { startSportMonitoringHeartbeatCollectorIfReady(client) }
    }

    /**
     * Returns false if the database cannot be prepared; otherwise it runs the BLE start-up and
     * reports bleInitialized as it stands when that call returns.
     */
    suspend fun prepareBleRuntime(autoReconnectOnLaunch: Boolean): Boolean {
        if (!prepareHomeDatabaseRuntime()) return false
        // Passes 0L as the first argument to the suspend overload.
        startBleRuntimeInBackground(0L, autoReconnectOnLaunch)
        return bleInitialized
    }

    /**
     * Non-suspending entry point that runs the same overload in appScope with 0L.
     */
    fun startBleRuntimeInBackground(autoReconnectOnLaunch: Boolean) {
        appScope.launch { startBleRuntimeInBackground(0L, autoReconnectOnLaunch) }
    }

    /**
     * Lock order here is syncInitMutex, then bleInitMutex inside ensureBleInitialized; kotlinx
     * Mutex is not reentrant, so code holding either lock must not call back into this function.
     */
    suspend fun ensureSyncCoordinatorInitialized(): Boolean {
        syncInitMutex.withLock {
        // A later call returns true without rebuilding anything.
        if (::syncCoordinator.isInitialized) return true
        // If BLE fails, nothing is created, so the next call tries again.
        if (!ensureBleInitialized()) return false
        // Needed before the repository accessors below; if it throws, the exception propagates and
        // syncCoordinator stays uninitialized.
        ensureDatabaseInitialized()
        val client = bleClient
        // Built from the BLE client's synchronizer and states, the sync record DAO and a persister
        // that writes into healthRepository.
        syncCoordinator = SyncCoordinator(
            syncRecordDao = AppDatabase.getInstance(this).dataSyncRecordDao(),
            capabilityRepository = deviceCapabilityRepository,
            dataSynchronizer = client.dataSynchronizer,
            dataPersister = DefaultSyncDataPersister(this, healthRepository, dispatcherProvider),
            connectionState = client.connectionState,
            dispatcherProvider = dispatcherProvider,
            scope = appScope,
            isSportActive = RingAppSyncCoordinatorSessionCheck(this),
            measurementState = client.measurementController.state,
            realtimeActivityRequester = RingAppSyncCoordinatorUpload(this)::invoke,
        )
        // Created only after syncCoordinator is assigned, because it takes the coordinator and
        // starts right away.
        autoSyncScheduler = AutoSyncScheduler(
            syncCoordinator = syncCoordinator,
            connectionState = client.connectionState,
            isAppForeground = isAppForeground,
            userRepository = userRepository,
            scope = appScope,
            isSportActive = RingAppSyncSchedulerSessionCheck(this),
            onSyncCompleted = RingAppSyncScheduler(this)::invoke,
        ).also { it.start() }
        }
        return true
    }

    /**
     * Throws UninitializedPropertyAccessException before ensureSyncCoordinatorInitialized
     * succeeds; the JVM name avoids a clash with the property getter.
     */
    @JvmName("requireSyncCoordinator")
    fun getSyncCoordinator(): SyncCoordinator = syncCoordinator

    /**
     * Makes sure the database exists, then starts the supervisor if one has been set; otherwise
     * nothing reconnects.
     */
    suspend fun startAutoReconnectIfPossible() {
        ensureDatabaseInitialized()
        bleConnectionSupervisorOrNull()?.start()
    }

    fun bleConnectionSupervisorOrNull(): BleConnectionSupervisor? = bleConnectionSupervisor

    /**
     * Delegates to the shared awaitConnectionReady helper.
     */
    suspend fun connectionReady(): Boolean = awaitConnectionReady(this)

    /**
     * Example: getStateName(5) is "Connecting"; getStateName(0) is "UNKNOWN(0)".
     */
    fun getStateName(code: Int): String = BLE_STATE_NAMES.getOrNull(code - 1) ?: "UNKNOWN($code)"

    /** SDK 全局连接回调：更新连接状态镜像，YcConnectionController 据此推进状态。 */
    fun handleBleConnectCode(code: Int, fromGlobalCallback: Boolean) {
        AppLogger.d(TAG, "BLE connect code=$code (${getStateName(code)}), global=$fromGlobalCallback")
        connectStateFlow.value = code
    }

    /**
     * The early return on an unchanged state only skips the log line, because StateFlow would
     * ignore the equal value anyway.
     */
    fun handleSdkConnectionStateSnapshot(state: Int, reason: String) {
        if (connectStateFlow.value == state) return
        AppLogger.d(TAG, "SDK state snapshot[$reason]: ${connectStateFlow.value} -> $state (${getStateName(state)})")
        connectStateFlow.value = state
    }

    /**
     * Starts cloud setup if needed; an exception from initCloudSync propagates, while a missing
     * repository after setup becomes a failed Result.
     */
    suspend fun validateMacBeforeConnect(mac: String): Result<DeviceAuthorizationEntity> {
        initCloudSync()
        val repository = deviceAuthorizationRepository
            ?: return Result.failure(IllegalStateException("cloud runtime unavailable"))
        return repository.ensureAuthorized(mac)
    }

    /**
     * A null or blank MAC returns false without any cloud call; a failure message is sent as a
     * user notice.
     */
    suspend fun validateMacBeforeAutoConnect(mac: String?): Boolean {
        if (mac.isNullOrBlank()) return false
        val result = validateMacBeforeConnect(mac)
        result.exceptionOrNull()?.message?.let { _userNoticeEvents.tryEmit(it) }
        return result.isSuccess
    }

    /**
     * Reads only the local cache using the normalized MAC; an address that does not normalize
     * returns null without querying.
     */
    suspend fun getCachedDeviceAuthorization(mac: String): DeviceAuthorizationEntity? {
        val normalized = MacAddressNormalizer.normalize(mac) ?: return null
        return AppDatabase.getInstance(this).deviceAuthorizationDao().getByMac(normalized)
    }

    /**
     * Fire-and-forget on IO; the caller gets no result.
     */
    fun ensureCloudDeviceBoundAfterConnect(mac: String) {
        appScope.launch(dispatcherProvider.io) { CloudDeviceBindTask(this@RingApp, mac)() }
    }

    /**
     * Setting Unit again while the prompt is still shown emits nothing, because the value is
     * unchanged.
     */
    fun notifyDeviceChangedPrompt() {
        _deviceChangedPromptEvent.value = Unit
    }

    /**
     * Clearing back to null lets the next notifyDeviceChangedPrompt reach collectors again.
     */
    fun clearDeviceChangedPrompt() {
        _deviceChangedPromptEvent.value = null
    }

    // ==================== 前后台 ====================

    fun onAppEnteredForeground(source: String) {
        // The flag is updated even before consent, so foreground observers are always current.
        AppLogger.i(TAG, "app foreground: source=$source")
        _isAppForeground.value = true
        // Before consent and local identity nothing else runs.
        if (!::userRepository.isInitialized) return
        // Reconnect, delayed upload, sport wake and update check start only after the runtime
        // exists.
        appScope.launch { reconnectBleOnForeground() }
        // delayedCloudUploadOnForeground returns the Job stored here.
        foregroundCloudUploadJob = delayedCloudUploadOnForeground()
        sportSessionOrchestrator?.wake(SportSessionWakeReason.APP_FOREGROUND)
        appUpdateCoordinator.scheduleAutoCheck("app_foreground")
    }

    /**
     * Only flips the flag; schedulers that watch isAppForeground react on their own.
     */
    fun onAppEnteredBackground(source: String) {
        AppLogger.i(TAG, "app background: source=$source")
        _isAppForeground.value = false
    }

    // ==================== 运动 ====================

    fun hasActiveSportSession(): Boolean = activeSportGuard.isActive()

    /**
     * Returns null with no current user; otherwise combines the user ID, the live BLE state, the
     * guard's device ID and the auto-connect target. deviceRepository throws if the database is
     * not initialized.
     */
    suspend fun currentSportOrchestratorContext(): SportSessionOrchestratorContext? {
        val user = userRepository.getCurrentUser() ?: return null
        return resolveSportDeviceContext(
            user.userId,
            bleClient.connectionState.value,
            activeSportGuard.state.value.deviceId,
            deviceRepository.getAutoConnectTarget(user.userId)?.deviceId,
        )
    }

    /**
     * Does nothing when no supervisor has been set.
     */
    fun requestSportReconnect(reason: String) {
        bleConnectionSupervisor?.requestReconnect(reason)
    }

    /**
     * Skipped when there is no current user or no device ID on the connection controller.
     */
    suspend fun persistRealtimeActivitySummary(summary: BleRealtimeActivitySummary) {
        val user = userRepository.getCurrentUser() ?: return
        val deviceId = bleClient.connectionController.currentDeviceId ?: return
        healthRepository.upsertRealtimeActivitySummary(
            user.userId, deviceId, summary.steps, summary.distanceMeters, summary.caloriesKcal, summary.receivedAt,
        )
    }

    /**
     * The device ID comes from the active sport guard, so heartbeats are stored only while the
     * guard holds a device; the orchestrator is then woken with HEARTBEAT.
     */
    suspend fun persistSportMonitoringHeartbeat(heartbeat: SportMonitoringHeartbeat) {
        val user = userRepository.getCurrentUser() ?: return
        val deviceId = activeSportGuard.state.value.deviceId ?: return
        AppDatabase.getInstance(this).sportSessionDao()
            .recordMonitoringHeartbeat(user.userId, deviceId, heartbeat.receivedAt)
        sportSessionOrchestrator?.wake(SportSessionWakeReason.HEARTBEAT)
    }

    /**
     * Cancels any pending refresh first, so repeated calls keep only the newest job and its 3000
     * ms wait.
     */
    fun scheduleRealtimeActivitySummaryRefreshAfterSport(reason: String) {
        realtimeActivityRefreshJob?.cancel()
        realtimeActivityRefreshJob = appScope.launch {
            realtimeActivitySummaryRefresh(REALTIME_REFRESH_AFTER_SPORT_DELAY_MS, reason)
        }
    }

    /** 同步协调器的实时活动请求：运动中不打开实时上传。 */
    suspend fun requestRealtimeActivitySummaryUploadForSync(source: String): RingResult<Boolean> {
        // Returns Busy during a workout; returns Disconnected when no client exists or it is not a
        // YcRingBleClient, without checking bleInitialized.
        if (hasActiveSportSession()) return RingResult.Busy
        val client = _bleClient as? YcRingBleClient ?: return RingResult.Disconnected
        AppLogger.d(TAG, "realtime activity upload requested for sync: source=$source")
        return client.setRealUploadSport(true)
    }

    // ==================== 同步与健康分析 ====================

    fun observeHomeDataSyncing(): Flow<Boolean> = flow { emitHomeDataSyncing() }

    /**
     * Stores the Job returned by runDailyHealthAnalysisTask, replacing the previous reference.
     */
    fun scheduleDailyHealthAnalysisIfNeeded(reason: String) {
        dailyHealthAnalysisJob = runDailyHealthAnalysisTask(reason)
    }

    /**
     * Returns quietly with no current user or no auto-connect device; otherwise logs how many days
     * were analyzed.
     */
    suspend fun runDailyHealthAnalysisIfNeeded(reason: String) {
        ensureDatabaseInitialized()
        val user = userRepository.getCurrentUser() ?: return
        val deviceId = deviceRepository.getAutoConnectTarget(user.userId)?.deviceId ?: return
        val results = dailyHealthAnalysisCoordinator.analyzeRecentCompletedDaysIfNeeded(user, deviceId)
        AppLogger.i(TAG, "daily health analysis[$reason]: days=${results.size}")
    }

    // ==================== 云端 ====================

    suspend fun initCloudSync() {
        cloudInitMutex.withLock { if (!cloudInitialized) initCloudSyncLocked() }
    }

    /**
     * Precondition: userRepository must be initialized, because the auth repository reads the
     * current user; fields assigned before a failing step keep their values.
     */
    private suspend fun initCloudSyncLocked() {
        // Network dependencies are built from the build-time API base URL and version name.
        val deps = NetworkModule.createDependencies(this, BuildConfig.API_BASE_URL, BuildConfig.VERSION_NAME)
        val db = AppDatabase.getInstance(this)
        val authApi = deps.retrofit.create(SyncServerAuthApi::class.java)
        val tokenRefresh = deps.tokenRefreshCoordinator
        // One remembered-email store is shared by the guest and email auth repositories.
        val rememberedEmailStore = RememberedEmailStoreFactory(this)()
        // beforeLogout throws ActiveWorkoutLogoutException while a workout is active, so logout
        // fails instead of ending the session.
        val authRepository = CloudAuthRepository(
            authApi = authApi,
            installIdentityStore = deps.installIdentityStore,
            secureSessionStore = deps.secureSessionStore,
            tokenRefreshCoordinator = tokenRefresh,
            userRepository = userRepository,
            initialLocalUser = userRepository.getCurrentUser(),
            dispatcherProvider = dispatcherProvider,
            rememberedEmailStore = rememberedEmailStore,
            beforeLogout = { if (hasActiveSportSession()) throw ActiveWorkoutLogoutException() },
        )
        // Guest sessions come from the auth repository, and access tokens from the shared refresh
        // coordinator.
        val emailRepository = EmailAuthRepository(
            authApi = authApi,
            installIdentityStore = deps.installIdentityStore,
            secureSessionStore = deps.secureSessionStore,
            userRepository = userRepository,
            guestSessionProvider = authRepository::ensureGuestSession,
            validAccessTokenProvider = tokenRefresh::ensureValidAccessToken,
            dispatcherProvider = dispatcherProvider,
            metadataProvider = {
                EmailAuthMetadata(
                    BuildConfig.VERSION_NAME, Build.MODEL, Build.VERSION.RELEASE,
                    Locale.getDefault().toLanguageTag(), TimeZone.getDefault().id,
                )
            },
            rememberedEmailStore = rememberedEmailStore,
            // A profile saved for sync as a guest (onboarding) reaches the server once bound or signed in.
            afterRegisteredSession = { if (it.pendingDeviceSync) syncCloudProfile(it, "registered_session") },
        )
        // Device, profile and batch upload all write through the same cloud outbox and batch DAOs.
        _cloudDeviceRepository = CloudDeviceRepository(deps.deviceApi, db.deviceDao(), db.cloudOutboxDao(), dispatcherProvider)
        cloudProfileRepository = CloudProfileRepository(deps.profileApi, db.cloudOutboxDao(), healthSettingsPreferences, dispatcherProvider)
        cloudLogRepository = CloudLogRepository(this, deps.profileApi, dispatcherProvider)
        cloudBatchUploader = CloudBatchUploader(db.cloudSyncBatchDao(), dispatcherProvider)
        cloudDataApi = deps.dataApi
        cloudAppVersionRepository = CloudAppVersionRepository(deps.appApi, dispatcherProvider)
        deviceAuthorizationRepository =
            DeviceAuthorizationRepository(deps.deviceApi, db.deviceAuthorizationDao(), dispatcherProvider)
        // The request treats any response code other than "0" as a failure: check throws
        // IllegalStateException carrying the server message.
        accountDeletionService = AccountDeletionService(
            request = { deps.profileApi.deleteAccount().let { check(it.code == "0") { it.message } } },
            cleanup = AccountDeletionCleanupStep(this, deps),
        )
        // Assigned after every other repository, and cloudInitialized is last, so a throw anywhere
        // above leaves the flag false.
        networkDeps = deps
        emailAuthRepository = emailRepository
        _cloudAuthRepository = authRepository
        cloudInitialized = true
        // Starts observing the email repository for review-account setup once init has finished.
        appScope.launch { observeReviewAccountBootstrap(emailRepository) }
    }

    /** 数据库与云端都就绪后创建并唤醒自动上传调度器。 */
    @Synchronized
    fun startCloudAutoUploadIfReady(reason: String = "runtime_ready") {
        val deps = networkDeps
        val authRepository = _cloudAuthRepository
        val deviceRepository = _cloudDeviceRepository
        val uploader = cloudBatchUploader
        val profileRepository = cloudProfileRepository
        // Returns until the database flag and all five cloud objects are present.
        if (!dbInitialized || deps == null || authRepository == null || deviceRepository == null || uploader == null ||
            profileRepository == null
        ) {
            AppLogger.d(TAG, "cloud upload skipped: runtime not ready, reason=$reason")
            return
        }
        // The first ready call builds and starts the scheduler; later calls reuse it, and every
        // call ends with wake(reason). Inside this block the local deviceRepository is the cloud
        // one and this.deviceRepository is the local DeviceRepository.
        val scheduler = cloudAutoUploadScheduler ?: CloudAutoUploadScheduler(
            db = AppDatabase.getInstance(this),
            userRepository = userRepository,
            deviceRepository = this.deviceRepository,
            cloudAuthRepository = authRepository,
            cloudDeviceRepository = deviceRepository,
            cloudProfileRepository = profileRepository,
            appStateRepository = appStateRepository,
            cloudEcgRepository = CloudEcgRepository(deps.dataApi, dispatcherProvider),
            cloudBatchUploader = uploader,
            dataApi = deps.dataApi,
            filesDir = filesDir,
            dispatcherProvider = dispatcherProvider,
            scope = appScope,
            foregroundState = isAppForeground,
            isSportActive = CloudUploadSchedulerCheck(this),
        ).also {
            cloudAutoUploadScheduler = it
            it.start()
        }
        scheduler.wake(reason)
    }

    /**
     * Returns false when cloud is not initialized; a failure is logged at debug level with the
     * trigger.
     */
    suspend fun refreshAuthenticatedCloudSession(user: UserAccount, trigger: String): Boolean {
        val result = _cloudAuthRepository?.refreshAuthenticatedSession(user) ?: return false
        result.onFailure { AppLogger.d(TAG, "cloud session not authenticated[$trigger]: ${it.message}") }
        return result.isSuccess
    }

    /**
     * The profile is pushed only after an authenticated session refresh succeeds.
     */
    suspend fun syncCloudProfileForPendingUserInfo(account: UserAccount, tokenHint: String): Boolean {
        val repository = cloudProfileRepository ?: return false
        if (!refreshAuthenticatedCloudSession(account, tokenHint)) return false
        return repository.updateProfile(account).isSuccess
    }

    /**
     * Setup failures are only logged; the result is whatever the field holds, which is null if
     * init never finished.
     */
    suspend fun ensureCloudAppVersionRepositoryReady(source: String): CloudAppVersionRepository? {
        runCatching { initCloudSync() }.onFailure { AppLogger.w(TAG, "cloud init for $source failed: ${it.message}") }
        return cloudAppVersionRepository
    }

    /**
     * Same best-effort setup as the version repository.
     */
    suspend fun ensureCloudLogRepositoryReady(source: String): CloudLogRepository? {
        runCatching { initCloudSync() }.onFailure { AppLogger.w(TAG, "cloud init for $source failed: ${it.message}") }
        return cloudLogRepository
    }

    // ==================== 审核账号与账号删除 ====================

    suspend fun prepareReviewAccount(user: UserAccount, generateMockData: Boolean) {
        // The policy decides from generateMockData whether any setup happens.
        if (!ReviewAccountPolicy.shouldPrepare(generateMockData)) return
        ensureDatabaseInitialized()
        // Seeds data with the user's current zone and language, after making sure the database
        // exists.
        ReviewAccountBootstrapService(
            db = AppDatabase.getInstance(this),
            deviceRepository = deviceRepository,
            healthRepository = healthRepository,
            dailyHealthAnalysisCoordinator = dailyHealthAnalysisCoordinator,
            zoneId = userSettingsProvider.currentZoneId(),
            languageTag = userSettingsProvider.currentSettings().languageTag,
        ).prepare(user)
    }

    /**
     * Runs only for review-account emails and when a current user exists.
     */
    suspend fun prepareReviewAccountIfNeeded(email: String) {
        if (!ReviewAccountPolicy.isReviewAccount(email)) return
        val user = userRepository.getCurrentUser() ?: return
        val session = emailAuthRepository?.sessionState?.value
        // Mock data is requested only when the email session belongs to this local user and asks
        // for it; a null session makes the comparison false.
        prepareReviewAccount(user, session?.localUserId == user.userId && session.generateMockData)
    }

    /** 运动进行中返回 BUSY（提示先结束运动）；进度与结果由 MainActivity 显示。 */
    suspend fun deleteCurrentAccount(): AccountDeletionResult {
        // Returns BUSY during a workout before touching cloud or UI state.
        if (hasActiveSportSession()) return AccountDeletionResult.BUSY
        // Setup errors are swallowed; a missing service afterwards returns REQUEST_FAILED without
        // changing either flow.
        runCatching { initCloudSync() }
        val service = accountDeletionService ?: return AccountDeletionResult.REQUEST_FAILED
        // The old result is cleared before the progress flag is raised, so observers never see a
        // stale outcome during a deletion.
        _accountDeletionResult.value = null
        _accountDeletionInProgress.value = true
        val result = service.delete()
        _accountDeletionResult.value = result
        _accountDeletionInProgress.value = false
        return result
    }
}
