/*
 * Pushes locally stored account changes and health records to the cloud, both on a timer and on
 * demand. Each run checks the foreground and sport gates and takes a non-blocking mutex. It then
 * refreshes the session and drains the outbox table. Next it binds the auto-connect device and
 * asks each per-type batch repository to upload its pending records under the local and server
 * device ids. Requests that overlap a running upload are not queued: a flag records them, and one
 * follow-up run is launched after the mutex is released.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.cloud.CloudDeviceRepository
import com.oblafen.ring.data.cloud.CloudEcgRepository
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.data.cloud.toCloudUpdate
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.CloudOutboxEntity
import com.oblafen.ring.data.local.entity.CloudOutboxEventType
import com.oblafen.ring.data.local.entity.CloudOutboxState
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A null foregroundState disables the foreground gate, and the default isSportActive never blocks
 * a run; the scope given here owns both the interval loop and every run that wake launches.
 */
class CloudAutoUploadScheduler(
    private val db: AppDatabase,
    private val userRepository: UserRepository,
    private val deviceRepository: DeviceRepository,
    private val cloudAuthRepository: CloudAuthRepository,
    private val cloudDeviceRepository: CloudDeviceRepository,
    private val cloudProfileRepository: CloudProfileRepository,
    private val appStateRepository: AppStateRepository,
    private val cloudEcgRepository: CloudEcgRepository,
    private val cloudBatchUploader: CloudBatchUploader,
    private val dataApi: SyncServerDataApi,
    private val filesDir: File,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    private val foregroundState: StateFlow<Boolean>? = null,
    private val isSportActive: () -> Boolean = { false },
) {
    // Holds the interval loop launched by start, so a second start call can see that a loop is
    // already running.
    private var job: Job? = null
    // Held for a whole uploadOnce run; uploadOnce only uses tryLock, so callers never wait for it.
    private val uploadMutex = Mutex()

    // Set when a wake arrives while an upload is running; triggers one follow-up run afterwards.
    private val coalescedUploadRequested = AtomicBoolean(false)

    // Suspends until a running upload releases the mutex by taking and releasing it at once;
    // nothing stops a new or coalesced run from taking the lock right afterwards.
    suspend fun awaitIdle() {
        uploadMutex.withLock { }
    }

    fun start() {
        // Returns early while a loop is active; after the job is cancelled or has finished, a new
        // loop is launched.
        if (job?.isActive == true) return
        job = scope.launch(dispatcherProvider.io) {
            AppLogger.i(TAG, "cloud auto upload scheduler started, interval=${INTERVAL_MS}ms")
            // Started at t=0, this wakes at 30 s, 630 s, 1230 s and so on; wake launches a
            // separate coroutine, so a slow upload does not stretch the interval.
            delay(INITIAL_DELAY_MS)
            while (isActive) {
                wake(reason = "interval")
                delay(INTERVAL_MS)
            }
        }
    }

    // Launches and returns without waiting; all gating happens inside uploadOnce.
    fun wake(reason: String) {
        scope.launch(dispatcherProvider.io) {
            uploadOnce(reason)
        }
    }

    suspend fun uploadOnce(reason: String = "manual") {
        // Background and sport skips leave the coalesce flag untouched, so such a request is
        // dropped rather than deferred to a later run.
        if (foregroundState != null && foregroundState.value == false) {
            AppLogger.d(TAG, "cloud upload skipped: app background, reason=$reason")
            return
        }
        if (isSportActive()) {
            AppLogger.i(TAG, "cloud upload skipped: active sport, reason=$reason")
            return
        }
        // Any number of requests that arrive during one run set the same flag, so together they
        // produce exactly one follow-up run.
        if (!uploadMutex.tryLock()) {
            coalescedUploadRequested.set(true)
            AppLogger.d(TAG, "cloud upload coalesced: previous upload still running, reason=$reason")
            return
        }
        try {
            // Every early return below still passes through finally, which unlocks the mutex and
            // launches a pending coalesced run.
            val localUser = userRepository.getCurrentUser()
            if (localUser == null) {
                AppLogger.d(TAG, "cloud upload skipped: no local user, reason=$reason")
                return
            }
            val session = cloudAuthRepository.refreshAuthenticatedSession(
                user = localUser,
            )
            if (session.isFailure) {
                AppLogger.w(TAG, "cloud upload skipped: session failed, reason=${session.exceptionOrNull()?.message}")
                return
            }
            // The outbox needs the session only, so it is sent before the device checks below.
            uploadOutbox(localUser)
            // Checked only after the outbox has been sent, so a user without an auto-connect
            // device still has profile and settings changes uploaded.
            val device = deviceRepository.getAutoConnectTarget(localUser.userId)
            if (device == null) {
                AppLogger.d(TAG, "cloud upload skipped: no auto-connect device, reason=$reason")
                return
            }
            val deviceResult = cloudDeviceRepository.ensureDeviceBound(device)
            if (deviceResult.isFailure) {
                AppLogger.w(
                    TAG,
                    "cloud upload skipped: device bind failed, reason=$reason, error=${deviceResult.exceptionOrNull()?.message}",
                )
                return
            }
            // A successful bind with a null result and one with a blank id both end the run before
            // any health record is sent.
            val serverDeviceId = deviceResult.getOrNull()?.serverDeviceId.orEmpty()
            if (serverDeviceId.isBlank()) {
                AppLogger.w(TAG, "cloud upload skipped: device bind returned empty serverDeviceId, reason=$reason")
                return
            }
            val localDeviceId = device.resolvedDeviceId
            AppLogger.i(
                TAG,
                "cloud upload start: reason=$reason, device=${AppLogger.maskMac(localDeviceId)}",
            )
            // Built fresh on each run, so every repository is bound to the current user and device
            // ids.
            val repositories = buildRepositories(
                userId = localUser.userId,
                localDeviceId = localDeviceId,
            )
            // Only for logging: the repository class name serves as the label, and getPendingCount
            // is called once per repository before any upload starts.
            val summary = repositories.map { repository ->
                val name = repository::class.java.simpleName
                "$name=${repository.getPendingCount()}"
            }
            AppLogger.i(TAG, "cloud upload pending summary: ${summary.joinToString(", ")}")
            var uploaded = 0
            // Repositories upload one after another in list order; a failed Result is logged and
            // does not stop later repositories. uploaded counts types, not records: heart rate
            // with 50 records and sleep with 0 give uploadedTypes=1.
            repositories.forEach { repository ->
                repository.uploadPendingRecords(
                    localDeviceId = localDeviceId,
                    serverDeviceId = serverDeviceId,
                ).onSuccess { result ->
                    if (result.totalCount > 0) {
                        uploaded += 1
                        AppLogger.i(
                            TAG,
                            "cloud upload ${repository::class.java.simpleName}: total=${result.totalCount}, accepted=${result.acceptedCount}, duplicated=${result.duplicatedCount}, failed=${result.failedCount}",
                        )
                    }
                }.onFailure { error ->
                    AppLogger.w(
                        TAG,
                        "cloud upload ${repository::class.java.simpleName} failed: ${error.message}",
                    )
                }
            }
            AppLogger.i(TAG, "cloud upload done: reason=$reason, uploadedTypes=$uploaded")
        } catch (e: Exception) {
            // Exceptions are only logged; records that were not uploaded stay pending and are
            // retried on a later wake.
            AppLogger.e(TAG, "cloud upload exception, reason=$reason", e)
        } finally {
            // Unlocking before reading the flag lets the follow-up's tryLock succeed. getAndSet
            // clears the flag, so a run started by the interval leads to a single run with the
            // reason "coalesced:interval".
            uploadMutex.unlock()
            if (coalescedUploadRequested.getAndSet(false)) {
                wake(reason = "coalesced:$reason")
            }
        }
    }

    /**
     * Sends each ready outbox entry with its type's call: acked on success, ended when refused for
     * good, otherwise left for a later run with its attempt count and retry time.
     */
    private suspend fun uploadOutbox(user: UserAccount) {
        // Outbox sending lives inside the upload lock and needs the refreshed session but no
        // device.
        val dao = db.cloudOutboxDao()
        // All ready PENDING entries are sent before any FAILED_RETRYABLE entry is tried.
        for (state in listOf(CloudOutboxState.PENDING, CloudOutboxState.FAILED_RETRYABLE)) {
            // The loop ends only once findReadyForUpload returns null; it relies on updateState
            // taking each processed entry out of what that query returns for the current time.
            while (true) {
                val entry = dao.findReadyForUpload(state, System.currentTimeMillis()) ?: break
                val error = sendOutboxEntry(entry, user).exceptionOrNull()
                val next = when {
                    error == null -> CloudOutboxState.ACKED
                    // Only errors that isRefusedForGood accepts end an entry for good; every other
                    // failure, network errors included, stays retryable.
                    error.isRefusedForGood() -> CloudOutboxState.FAILED_PERMANENT
                    else -> CloudOutboxState.FAILED_RETRYABLE
                }
                // The attempt count grows and a next retry time is computed for every outcome,
                // acknowledged entries included. An entry with attemptCount 2 is stored with
                // attempt 3 and calculateNextRetryTime(3).
                val attempt = entry.attemptCount + 1
                val now = System.currentTimeMillis()
                // The error code is stored as an empty string when there is no error or no server
                // code.
                dao.updateState(entry.id, next, attempt, cloudBatchUploader.calculateNextRetryTime(attempt), error?.serverCode().orEmpty(), now)
                AppLogger.i(TAG, "cloud outbox ${entry.eventType}: state=$next, attempt=$attempt, error=${error?.message}")
            }
        }
    }

    // Profile, app state and health settings go to the profile repository; every other event type
    // is handed to the device repository together with the entry.
    private suspend fun sendOutboxEntry(entry: CloudOutboxEntity, user: UserAccount): Result<Unit> =
        when (entry.eventType) {
            CloudOutboxEventType.PROFILE -> cloudProfileRepository.updateProfile(user)
            // Sends the app state as it is when the entry is sent, not as it was when the entry
            // was queued.
            CloudOutboxEventType.APP_STATE ->
                cloudProfileRepository.updateAppState(appStateRepository.state.value.toCloudUpdate())
            // The "account" aggregate stands for no server device.
            CloudOutboxEventType.HEALTH_SETTINGS -> cloudProfileRepository.updateHealthSettings(
                cloudProfileRepository.healthSettingsUpdate(entry.aggregateId.takeIf { it != "account" }, entry.sourceUpdatedAt),
            )
            else -> cloudDeviceRepository.sendOutboxEntry(entry)
        }

    // The list order sets the order in which types upload and are listed in the summary; one
    // cloudSyncBatchDao instance is shared by the repositories that take it.
    private fun buildRepositories(
        userId: Long,
        localDeviceId: String,
    ): List<HealthBatchRepository> {
        // The sport session, sport sample, daily analysis, alert and ECG repositories are built
        // without this batch DAO.
        val batchDao = db.cloudSyncBatchDao()
        return listOf(
            ActivityBatchRepository(
                dataApi = dataApi,
                activityRecordDao = db.activityRecordDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            SportSessionBatchRepository(
                dataApi = dataApi,
                dao = db.sportSessionDao(),
                sampleDao = db.sportRealtimeSampleDao(),
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
                deviceId = localDeviceId,
            ),
            SportRealtimeSampleBatchRepository(
                dataApi = dataApi,
                dao = db.sportRealtimeSampleDao(),
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
                deviceId = localDeviceId,
            ),
            SleepBatchRepository(
                dataApi = dataApi,
                sleepSessionDao = db.sleepSessionDao(),
                sleepStageDao = db.sleepStageDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            HeartRateBatchRepository(
                dataApi = dataApi,
                heartRateDao = db.heartRateDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            BloodOxygenBatchRepository(
                dataApi = dataApi,
                bloodOxygenDao = db.bloodOxygenDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            BloodPressureBatchRepository(
                dataApi = dataApi,
                bloodPressureDao = db.bloodPressureDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            BloodSugarBatchRepository(
                dataApi = dataApi,
                bloodSugarDao = db.bloodSugarDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            BloodLipidBatchRepository(
                api = dataApi,
                dao = db.bloodLipidDao(),
                batchDao = batchDao,
                uploader = cloudBatchUploader,
                dispatcher = dispatcherProvider,
                userId = userId,
            ),
            UricAcidBatchRepository(
                api = dataApi,
                dao = db.uricAcidDao(),
                batchDao = batchDao,
                uploader = cloudBatchUploader,
                dispatcher = dispatcherProvider,
                userId = userId,
            ),
            HrvBatchRepository(
                dataApi = dataApi,
                hrvDao = db.hrvDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            PressureBatchRepository(
                dataApi = dataApi,
                pressureDao = db.pressureDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            TemperatureBatchRepository(
                dataApi = dataApi,
                temperatureDao = db.temperatureDao(),
                cloudSyncBatchDao = batchDao,
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            DailyHealthAnalysisBatchRepository(
                dataApi = dataApi,
                dailyAnalysisDao = db.dailyAnalysisDao(),
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            HealthAlertBatchRepository(
                dataApi = dataApi,
                alertRecordDao = db.alertRecordDao(),
                cloudBatchUploader = cloudBatchUploader,
                dispatcherProvider = dispatcherProvider,
                userId = userId,
            ),
            EcgUploadRepository(
                ecgRecordDao = db.ecgRecordDao(),
                cloudEcgRepository = cloudEcgRepository,
                filesDir = filesDir,
                dispatcherProvider = dispatcherProvider,
            ),
        )
    }

    // The first interval wake comes 30 000 ms after start, and later wakes follow every 600 000
    // ms, which is 10 minutes.
    companion object {
        private const val TAG = "CloudAutoUploadScheduler"
        private const val INITIAL_DELAY_MS = 30_000L
        private const val INTERVAL_MS = 10 * 60 * 1000L
    }
}
