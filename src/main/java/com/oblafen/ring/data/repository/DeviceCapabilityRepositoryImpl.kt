/*
 * Keeps per-device capability snapshots in Room and returns them after
 * RingCapabilityPolicy.effectiveCapabilities has been applied. The latest non-empty result is also
 * kept in an in-memory map. Reads go DAO, then policy, then cache. loadOrDetect and
 * recheckAndPersist are serialized per device by a Mutex and return a fixed table directly when
 * the policy defines one. Otherwise they resolve functions through the SDK on its thread, persist
 * the results and re-read from the database. persistResults is the write path used by both
 * detection methods, and it refreshes the memory map after each upsert.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.model.RingCapabilityPolicy
import com.oblafen.ring.data.ble.yucheng.CapabilityDetectionResult
import com.oblafen.ring.data.ble.yucheng.YcCapabilityResolver
import com.oblafen.ring.data.ble.yucheng.YcSdkInitializer
import com.oblafen.ring.data.local.dao.DeviceCapabilityDao
import com.oblafen.ring.data.local.entity.DeviceCapabilityEntity
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 设备能力快照仓储实现。
 *
 * - [getCapabilities] / [observeCapabilities] 都从 Room 读取
 * - 内存缓存采用写穿模式：先写 DB 再更新内存
 */
class DeviceCapabilityRepositoryImpl(
    private val dao: DeviceCapabilityDao,
    private val dispatcherProvider: DispatcherProvider,
) : DeviceCapabilityRepository {
    companion object {
        private const val TAG = "DeviceCapabilityRepo"
    }

    /** 写穿缓存：每次持久化后同步更新 */
    private val memoryCache = ConcurrentHashMap<String, Map<CapabilityFunction, CapabilityState>>()

    /**
     * Holds one Mutex per device id, created on first use and never removed. Detection for the
     * same device is serialized, while different devices run independently. Code under the lock
     * calls only non-locking helpers, because a kotlinx Mutex is not reentrant.
     */
    private val detectionLocks = ConcurrentHashMap<String, Mutex>()

    override fun observeCapabilities(
        deviceId: String,
    ): Flow<Map<CapabilityFunction, CapabilityState>> {
        return dao.observeByDevice(deviceId).map { entities ->
            val result = RingCapabilityPolicy.effectiveCapabilities(
                deviceId,
                entities.toCapabilityMap(),
            )
            // An empty result leaves any earlier cache entry in place instead of clearing it.
            if (result.isNotEmpty()) {
                memoryCache[deviceId] = result
            }
            result
        }
    }

    override fun getCachedCapabilities(
        deviceId: String,
    ): Map<CapabilityFunction, CapabilityState>? {
        // Reads memory only and never touches the DB. When nothing is cached it falls back to the
        // fixed table, and returns null if there is no fixed table either.
        return memoryCache[deviceId]
            ?.let { RingCapabilityPolicy.effectiveCapabilities(deviceId, it) }
            ?: RingCapabilityPolicy.fixedCapabilities(deviceId)
    }

    override suspend fun getCapabilities(
        deviceId: String,
    ): Map<CapabilityFunction, CapabilityState> = withContext(dispatcherProvider.io) {
        val result = RingCapabilityPolicy.effectiveCapabilities(
            deviceId,
            dao.getByDevice(deviceId).toCapabilityMap(),
        )
        if (result.isNotEmpty()) {
            memoryCache[deviceId] = result
        }
        result
    }

    override suspend fun isSupported(
        deviceId: String,
        function: CapabilityFunction,
    ): Boolean {
        return withContext(dispatcherProvider.io) {
            val fixed = RingCapabilityPolicy.fixedCapabilities(deviceId)
            // A fixed table takes precedence over stored rows, and a function absent from it
            // counts as unsupported. Without a fixed table, a missing row also yields false.
            if (fixed != null) {
                fixed[function] == CapabilityState.SUPPORTED
            } else {
                dao.get(deviceId, function.key)?.let {
                    it.state == CapabilityState.SUPPORTED.value
                } ?: false
            }
        }
    }

    /**
     * Returns true only when every CapabilityFunction has a non-null, non-UNKNOWN state after the
     * policy is applied.
     */
    override suspend fun hasDetected(deviceId: String): Boolean {
        val snapshot = getCapabilities(deviceId)
        return hasCompleteSnapshot(snapshot)
    }

    /**
     * 加载能力快照：优先读 DB，缺失项自动补检。
     */
    override suspend fun loadOrDetect(
        deviceId: String,
    ): Map<CapabilityFunction, CapabilityState> {
        val mutex = detectionLocks.computeIfAbsent(deviceId) { Mutex() }
        mutex.withLock {
            // The fixed snapshot is written on every call so that the DB and Flow observers see
            // it. The fixed map itself is returned without a re-read.
            val fixed = RingCapabilityPolicy.fixedCapabilities(deviceId)
            if (fixed != null) {
                persistFixedSnapshot(deviceId, fixed)
                return fixed
            }

            val cached = getCapabilities(deviceId)
            if (hasCompleteSnapshot(cached)) {
                AppLogger.d(TAG, "loadOrDetect: use DB snapshot, device=$deviceId")
                return cached
            }

            // 只补检缺失或未知的功能项
            val functionsToDetect = CapabilityFunction.values().filter { fn ->
                cached[fn] == null || cached[fn] == CapabilityState.UNKNOWN
            }
            AppLogger.i(
                TAG,
                "loadOrDetect: detect ${functionsToDetect.size} missing/unknown functions via SDK, device=$deviceId",
            )
            // Only the gaps go to the SDK. For example, if two functions are missing or UNKNOWN,
            // only those two are resolved, and the known rows are kept.
            val results = YcSdkInitializer.runOnSdkThread {
                YcCapabilityResolver.resolveFunctionsBySdk(functionsToDetect)
            }
            // An empty result throws before anything is written. A partial, non-empty list is
            // persisted as it is.
            if (results.isEmpty()) {
                throw IllegalStateException("SDK returned empty capability result for device=$deviceId")
            }
            persistResults(deviceId, results)
            // Re-reads so the return value merges the new rows with those already stored and
            // passes through the policy.
            return getCapabilities(deviceId)
        }
    }

    /**
     * Unlike loadOrDetect, this ignores stored state and re-detects every CapabilityFunction
     * through the SDK unless a fixed table applies.
     */
    override suspend fun recheckAndPersist(
        deviceId: String,
    ): Map<CapabilityFunction, CapabilityState> {
        val mutex = detectionLocks.computeIfAbsent(deviceId) { Mutex() }
        mutex.withLock {
            // 功能支持固定表：禁止任何真实探测，直接写入固定结果并返回。
            val fixed = RingCapabilityPolicy.fixedCapabilities(deviceId)
            if (fixed != null) {
                persistFixedSnapshot(deviceId, fixed)
                return fixed
            }

            // 全量重新检测所有功能项
            val results = YcSdkInitializer.runOnSdkThread {
                YcCapabilityResolver.resolveFunctionsBySdk(CapabilityFunction.values().asIterable())
            }
            if (results.isEmpty()) {
                throw IllegalStateException("SDK returned empty capability result for device=$deviceId")
            }
            persistResults(deviceId, results)
            return getCapabilities(deviceId)
        }
    }

    /**
     * 持久化检测结果到 Room，并更新内存缓存（写穿）。
     */
    suspend fun persistResults(
        deviceId: String,
        results: List<CapabilityDetectionResult>,
    ) {
        withContext(dispatcherProvider.io) {
            val now = System.currentTimeMillis()
            // Each row is looked up first so its original creation time survives the upsert. The
            // id is deviceId_key, so device "d1" with key "k" always maps to row "d1_k" and
            // replaces it.
            val entities = results.map { r ->
                val existing = dao.get(deviceId, r.function.key)
                // The fifth argument gets the current time only for a known state; UNKNOWN stores
                // null there.
                DeviceCapabilityEntity(
                    "${deviceId}_${r.function.key}",
                    deviceId,
                    r.function.key,
                    r.state.value,
                    if (r.state != CapabilityState.UNKNOWN) now else null,
                    r.function.sdkType,
                    r.error,
                    existing?.createdAt ?: now,
                    now,
                )
            }
            // The upsert must come before the re-read below, so the cached map reflects merged DB
            // contents, including functions not in results.
            dao.upsertAll(entities)

            // 写穿：内存缓存同步更新
            memoryCache[deviceId] = RingCapabilityPolicy.effectiveCapabilities(
                deviceId,
                dao.getByDevice(deviceId).toCapabilityMap(),
            )

            AppLogger.i(TAG, "persist ${results.size} capability results for device=$deviceId")
        }
    }

    /**
     * Wraps each fixed entry as a result with no error, so fixed tables follow the same timestamps
     * and cache refresh as detected ones.
     */
    private suspend fun persistFixedSnapshot(
        deviceId: String,
        snapshot: Map<CapabilityFunction, CapabilityState>,
    ) {
        persistResults(
            deviceId = deviceId,
            results = snapshot.map { (function, state) ->
                CapabilityDetectionResult(
                    function = function,
                    state = state,
                )
            },
        )
    }

    // ── 转换 ──

    private fun List<DeviceCapabilityEntity>.toCapabilityMap(): Map<CapabilityFunction, CapabilityState> =
        mapNotNull { entity ->
            CapabilityFunction.fromKey(entity.functionKey)?.let { fn ->
                fn to CapabilityState.fromValue(entity.state)
            }
        }.toMap()

    /**
     * An empty snapshot is incomplete, as is any map that lacks a function or holds UNKNOWN for
     * it.
     */
    private fun hasCompleteSnapshot(
        snapshot: Map<CapabilityFunction, CapabilityState>,
    ): Boolean = CapabilityFunction.values().all { fn ->
        val state = snapshot[fn]
        state != null && state != CapabilityState.UNKNOWN
    }
}
