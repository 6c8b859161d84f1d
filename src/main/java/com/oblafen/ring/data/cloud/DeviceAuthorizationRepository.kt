/*
 * Checks a device MAC address with the sync server and keeps the returned brand and store details
 * in the local DAO. ensureAuthorized normalizes the MAC, reads any stored row, calls the server,
 * and on success upserts a fresh entity. When the server call or the steps after it throw, it
 * falls back to the stored row if one exists. Outcomes are wrapped in a Result, and failures carry
 * a DeviceAuthorizationException whose reason tells a bad MAC, a server denial and other errors
 * apart.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.MacAddressNormalizer
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.DeviceAuthorizationDao
import com.oblafen.ring.data.local.entity.DeviceAuthorizationEntity
import com.oblafen.ring.data.remote.api.SyncServerDeviceApi
import com.oblafen.ring.data.remote.dto.CheckDeviceMacReq
import java.io.IOException
import kotlinx.coroutines.withContext

class DeviceAuthorizationRepository(
    private val deviceApi: SyncServerDeviceApi,
    private val deviceAuthorizationDao: DeviceAuthorizationDao,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * Runs on the IO dispatcher and returns a Result instead of throwing for the failures handled
     * below.
     */
    suspend fun ensureAuthorized(macAddress: String): Result<DeviceAuthorizationEntity> =
        withContext(dispatcherProvider.io) {
            // A MAC that the normalizer rejects with null fails at once as INVALID_MAC, before any
            // database or network access.
            val normalizedMac = MacAddressNormalizer.normalize(macAddress)
                ?: return@withContext Result.failure(
                    DeviceAuthorizationException(
                        message = "设备 MAC 无效",
                        reason = DeviceAuthorizationFailureReason.INVALID_MAC
                    )
                )
            // The stored row is read before the network call so it can act as a fallback and keep
            // its original createdAt.
            val cached = deviceAuthorizationDao.getByMac(normalizedMac)
            if (cached != null) {
                AppLogger.i(TAG, "MAC auth cache exists, refreshing from server: mac=${AppLogger.maskMac(normalizedMac)}")
            }
            try {
                AppLogger.i(TAG, "MAC auth check start: mac=${AppLogger.maskMac(normalizedMac)}")
                val response = deviceApi.checkDeviceMac(CheckDeviceMacReq(normalizedMac))
                // Any code other than "0" returns a failure here without throwing, so the cached
                // row is used only after thrown errors and never for server denials.
                if (response.code != "0") {
                    AppLogger.w(
                        TAG,
                        "MAC auth denied: mac=${AppLogger.maskMac(normalizedMac)}, code=${response.code}, msg=${response.message}"
                    )
                    val reason = when {
                        // Only the codes accepted by isDeviceMacAuthorizationDenied map to
                        // MAC_NOT_AUTHORIZED; any other nonzero code, such as "500", is treated as
                        // NETWORK_OR_SERVER.
                        response.code.isDeviceMacAuthorizationDenied() -> DeviceAuthorizationFailureReason.MAC_NOT_AUTHORIZED
                        else -> DeviceAuthorizationFailureReason.NETWORK_OR_SERVER
                    }
                    // The user-facing message is chosen from the reason, so the two always stay
                    // paired.
                    val message = when {
                        reason == DeviceAuthorizationFailureReason.MAC_NOT_AUTHORIZED -> "当前戒指未完成授权，请联系客服"
                        else -> "无法验证设备，请检查网络后重试"
                    }
                    return@withContext Result.failure(
                        DeviceAuthorizationException(
                            message = message,
                            reason = reason,
                            serverCode = response.code
                        )
                    )
                }
                // A success code with a null data payload also fails as NETWORK_OR_SERVER, and it
                // likewise skips the cached row.
                val data = response.data ?: return@withContext Result.failure(
                    DeviceAuthorizationException(
                        message = "无法验证设备，请检查网络后重试",
                        reason = DeviceAuthorizationFailureReason.NETWORK_OR_SERVER,
                        serverCode = response.code
                    )
                )
                val now = System.currentTimeMillis()
                // createdAt keeps the first-seen time. With a cached createdAt of 1000 and now at
                // 5000, the row is written with createdAt 1000 and updatedAt 5000. With no cached
                // row, both are 5000.
                val auth = DeviceAuthorizationEntity(
                    macAddress = normalizedMac,
                    brandId = data.brand.code,
                    brandName = data.brand.name,
                    storeId = data.store?.code,
                    storeName = data.store?.name,
                    createdAt = cached?.createdAt ?: now,
                    updatedAt = now
                )
                // Writing the refreshed row means a later thrown error falls back to this latest
                // server answer rather than an older one.
                deviceAuthorizationDao.upsert(auth)
                AppLogger.i(TAG, "MAC auth check success: mac=${AppLogger.maskMac(normalizedMac)}, brand=${auth.brandName}, store=${auth.storeName}")
                Result.success(auth)
            } catch (e: Exception) {
                // Reached when the API call, the entity mapping or the DAO write throws.
                AppLogger.e(TAG, "MAC auth check failed: mac=${AppLogger.maskMac(normalizedMac)}", e)
                if (cached != null) {
                    // Refresh failed: keep using the previously stored authorization.
                    AppLogger.w(TAG, "MAC auth uses cached device after refresh failure: mac=${AppLogger.maskMac(normalizedMac)}")
                    Result.success(cached)
                } else {
                    val reason = when (e) {
                        is IOException -> DeviceAuthorizationFailureReason.NETWORK_OR_SERVER
                        else -> DeviceAuthorizationFailureReason.NETWORK_OR_SERVER
                    }
                    // Without a stored row the error surfaces as a failure with no serverCode
                    // attached.
                    Result.failure(
                        DeviceAuthorizationException(
                            message = "无法验证设备，请检查网络后重试",
                            reason = reason
                        )
                    )
                }
            }
        }

    /**
     * TAG labels every log line this class writes.
     */
    private companion object {
        const val TAG = "DeviceAuthorizationRepository"
    }
}

// Server codes that mean the MAC is known to be unauthorized rather than a transient failure.
private fun String?.isDeviceMacAuthorizationDenied(): Boolean =
    this == "30003" || this == "30001" || this == "30005"
