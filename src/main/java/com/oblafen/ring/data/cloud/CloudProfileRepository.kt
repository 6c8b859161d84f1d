/*
 * Pushes the user's profile, avatar, onboarding state and health settings to the sync server, and
 * records pending pushes in a local outbox. The update methods and uploadAvatar each build a
 * request, call the profile API on the IO dispatcher, and turn any response code other than "0"
 * into a failed Result. Other exceptions also become failures, but three of them rethrow a
 * CloudProfileException raised during the call. The queue methods make no network call: they
 * create an outbox row with the id "TYPE:aggregateId", or update the stored one only when the new
 * updatedAt is newer. healthSettingsUpdate turns the phone's stored setting strings into the
 * HealthSettingsUpdate that both queueHealthSettingsUpdate and updateHealthSettings accept.
 */
package com.oblafen.ring.data.cloud

import android.util.Base64
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.CloudOutboxDao
import com.oblafen.ring.data.local.entity.CloudOutboxEntity
import com.oblafen.ring.data.remote.api.SyncServerProfileApi
import com.oblafen.ring.data.remote.dto.UpdateAppStateReq
import com.oblafen.ring.data.remote.dto.UpdateHealthSettingsReq
import com.oblafen.ring.data.remote.dto.UpdateProfileReq
import com.oblafen.ring.data.remote.dto.UploadAvatarReq
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.domain.user.UserAccount
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Holds no state beyond its injected dependencies, and each suspend method switches to
 * dispatcherProvider.io by itself, so callers need not pick a dispatcher.
 */
class CloudProfileRepository(
    private val profileApi: SyncServerProfileApi,
    private val cloudOutboxDao: CloudOutboxDao,
    private val healthSettingsPreferences: HealthSettingsPreferences,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * The health settings as saved on the phone ("8000 步", "7 h", "30 分钟"), in the server's
     * units; a value without digits falls back to the saved defaults.
     */
    fun healthSettingsUpdate(serverDeviceId: String?, updatedAt: Long) = HealthSettingsUpdate(
        serverDeviceId,
        healthSettingsPreferences.getStepGoal().filter(Char::isDigit).toLongOrNull() ?: 10_000L,
        (healthSettingsPreferences.getSleepGoal().filter(Char::isDigit).toLongOrNull() ?: 8L) * 60,
        healthSettingsPreferences.getMeasureInterval().filter(Char::isDigit).toLongOrNull() ?: 30L,
        healthSettingsPreferences.isWristLeft(),
        updatedAt,
    )

    /**
     * Sends the whole profile in one request; each absent numeric field goes as null, and
     * user.updatedAt travels as clientUpdatedAt.
     */
    suspend fun updateProfile(user: UserAccount): Result<Unit> = withContext(dispatcherProvider.io) {
        try {
            // Only avatar values that pass isRemoteAvatarUrl are sent, so an avatar still held as
            // a local path goes as null.
            val remoteAvatarUrl = user.avatarUrl?.takeIf { it.isRemoteAvatarUrl() }
            val resp = profileApi.updateProfile(
                UpdateProfileReq(
                    nickname = user.nickname,
                    avatarUrl = remoteAvatarUrl,
                    heightCm = user.height?.toLong(),
                    weightKg = user.weight?.toLong(),
                    sex = user.sex?.toLong(),
                    age = user.age?.toLong(),
                    clientUpdatedAt = user.updatedAt,
                ),
            )
            // Success is signalled only by the string code "0"; the failure keeps resp.code in the
            // exception so callers can tell server codes apart.
            if (resp.code != "0") {
                AppLogger.w(TAG, "updateProfile: failed, code=${resp.code}, msg=${resp.message}")
                return@withContext Result.failure(CloudProfileException("更新资料失败: ${resp.message}", resp.code))
            }
            AppLogger.i(TAG, "updateProfile: success, userId=${user.userId}")
            Result.success(Unit)
        } catch (e: CloudProfileException) {
            // Propagated to the caller instead of being wrapped in a Result
            throw e
        } catch (e: Exception) {
            AppLogger.e(TAG, "updateProfile: exception", e)
            Result.failure(e)
        }
    }

    /**
     * Reads the whole file into memory and sends it as one Base64 string; NO_WRAP keeps line
     * breaks out of that string.
     */
    suspend fun uploadAvatar(avatarFile: File, clientUpdatedAt: Long): Result<String> = withContext(dispatcherProvider.io) {
        try {
            // A missing file fails at once, before any request is made.
            if (!avatarFile.exists()) {
                return@withContext Result.failure(CloudProfileException("头像文件不存在"))
            }
            val base64 = Base64.encodeToString(avatarFile.readBytes(), Base64.NO_WRAP)
            val resp = profileApi.uploadAvatar(
                UploadAvatarReq(
                    fileName = avatarFile.name,
                    mimeType = avatarFile.avatarMimeType(),
                    contentBase64 = base64,
                    clientUpdatedAt = clientUpdatedAt,
                ),
            )
            if (resp.code != "0") {
                AppLogger.w(TAG, "uploadAvatar: failed, code=${resp.code}, msg=${resp.message}")
                // Unlike the other calls, this failure carries only the server message, not
                // resp.code.
                return@withContext Result.failure(CloudProfileException("上传头像失败: ${resp.message}"))
            }
            // A success code with no data or no avatarUrl still counts as a failure.
            val avatarUrl = resp.data?.avatarUrl
                ?: return@withContext Result.failure(CloudProfileException("上传头像响应为空"))
            AppLogger.i(TAG, "uploadAvatar: success, avatarUrl=$avatarUrl")
            Result.success(avatarUrl)
        } catch (e: Exception) {
            // No CloudProfileException is rethrown here, so any error from reading, encoding or
            // the request comes back as a failed Result.
            AppLogger.e(TAG, "uploadAvatar: exception", e)
            Result.failure(e)
        }
    }

    /**
     * Sends the three onboarding flags together, with state.updatedAt as clientUpdatedAt, so one
     * call always carries all three.
     */
    suspend fun updateAppState(state: AppStateUpdate): Result<Unit> = withContext(dispatcherProvider.io) {
        try {
            val resp = profileApi.updateAppState(
                UpdateAppStateReq(
                    onboardingCompleted = state.onboardingCompleted,
                    userInfoSetupCompleted = state.userInfoSetupCompleted,
                    deviceBindingCompleted = state.deviceBindingCompleted,
                    clientUpdatedAt = state.updatedAt,
                ),
            )
            if (resp.code != "0") {
                AppLogger.w(TAG, "updateAppState: failed, code=${resp.code}, msg=${resp.message}")
                return@withContext Result.failure(CloudProfileException("更新引导状态失败: ${resp.message}", resp.code))
            }
            AppLogger.i(TAG, "updateAppState: success")
            Result.success(Unit)
        } catch (e: CloudProfileException) {
            throw e
        } catch (e: Exception) {
            AppLogger.e(TAG, "updateAppState: exception", e)
            Result.failure(e)
        }
    }

    /**
     * serverDeviceId may be null and is passed on unchanged; the queued form of a null id is
     * covered in queueHealthSettingsUpdate.
     */
    suspend fun updateHealthSettings(settings: HealthSettingsUpdate): Result<Unit> = withContext(dispatcherProvider.io) {
        try {
            val resp = profileApi.updateHealthSettings(
                UpdateHealthSettingsReq(
                    serverDeviceId = settings.serverDeviceId,
                    stepGoal = settings.stepGoal,
                    sleepGoalMinutes = settings.sleepGoalMinutes,
                    measureIntervalMinutes = settings.measureIntervalMinutes,
                    wristLeft = settings.wristLeft,
                    clientUpdatedAt = settings.updatedAt,
                ),
            )
            if (resp.code != "0") {
                AppLogger.w(TAG, "updateHealthSettings: failed, code=${resp.code}, msg=${resp.message}")
                return@withContext Result.failure(CloudProfileException("更新健康设置失败: ${resp.message}", resp.code))
            }
            AppLogger.i(TAG, "updateHealthSettings: success")
            Result.success(Unit)
        } catch (e: CloudProfileException) {
            throw e
        } catch (e: Exception) {
            AppLogger.e(TAG, "updateHealthSettings: exception", e)
            Result.failure(e)
        }
    }

    /**
     * Records that the profile must be pushed instead of sending it now. The aggregate is the user
     * id, so the row ids of different users never collide.
     */
    suspend fun queueProfileUpdate(user: UserAccount): Unit = withContext(dispatcherProvider.io) {
        val now = System.currentTimeMillis()
        val aggregateId = user.userId.toString()
        val existing = cloudOutboxDao.findLatestByTypeAndAggregate("PROFILE", aggregateId, 2)
        if (existing != null) {
            // Example: with a stored sourceUpdatedAt of 1000, a user.updatedAt of 1000 or 900
            // returns without writing, while 1200 passes 1200 to updateOrMarkPending and leaves no
            // second row.
            if (existing.sourceUpdatedAt >= user.updatedAt) return@withContext
            cloudOutboxDao.updateOrMarkPending("PROFILE", aggregateId, 0, user.updatedAt, null, now)
            return@withContext
        }
        // This is the first entry for this aggregate, or it replaces the acked one: its id is the
        // one updateOrMarkPending builds, and both its created and updated times are now.
        cloudOutboxDao.upsert(
            CloudOutboxEntity(
                "PROFILE:$aggregateId",
                "PROFILE",
                aggregateId,
                user.updatedAt,
                0,
                0,
                now,
                null,
                null,
                now,
                now,
            ),
        )
    }

    suspend fun queueAppStateUpdate(state: AppStateUpdate): Unit = withContext(dispatcherProvider.io) {
        val now = System.currentTimeMillis()
        val aggregateId = "app_state"
        // The aggregate is fixed, so every app-state change shares the single entry
        // "APP_STATE:app_state" and only the newest updatedAt survives.
        val existing = cloudOutboxDao.findLatestByTypeAndAggregate("APP_STATE", aggregateId, 2)
        if (existing != null) {
            if (existing.sourceUpdatedAt >= state.updatedAt) return@withContext
            cloudOutboxDao.updateOrMarkPending("APP_STATE", aggregateId, 0, state.updatedAt, null, now)
            return@withContext
        }
        cloudOutboxDao.upsert(
            CloudOutboxEntity(
                "APP_STATE:$aggregateId",
                "APP_STATE",
                aggregateId,
                state.updatedAt,
                0,
                0,
                now,
                null,
                null,
                now,
                now,
            ),
        )
    }

    suspend fun queueHealthSettingsUpdate(settings: HealthSettingsUpdate): Unit = withContext(dispatcherProvider.io) {
        val now = System.currentTimeMillis()
        // Without a server device id the settings are queued under "account", giving
        // "HEALTH_SETTINGS:account"; otherwise each device id keeps its own entry.
        val aggregateId = settings.serverDeviceId ?: "account"
        val existing = cloudOutboxDao.findLatestByTypeAndAggregate("HEALTH_SETTINGS", aggregateId, 2)
        if (existing != null) {
            // Same staleness rule as for the profile: an entry whose sourceUpdatedAt is equal or
            // newer is left alone.
            if (existing.sourceUpdatedAt >= settings.updatedAt) return@withContext
            cloudOutboxDao.updateOrMarkPending("HEALTH_SETTINGS", aggregateId, 0, settings.updatedAt, null, now)
            return@withContext
        }
        cloudOutboxDao.upsert(
            CloudOutboxEntity(
                "HEALTH_SETTINGS:$aggregateId",
                "HEALTH_SETTINGS",
                aggregateId,
                settings.updatedAt,
                0,
                0,
                now,
                null,
                null,
                now,
                now,
            ),
        )
    }

    companion object {
        private const val TAG = "CloudProfileRepository"
    }
}

/**
 * The match ignores case, so "me.PNG" gives image/png, while "jpg", "gif" or a name with no
 * extension all fall to image/jpeg.
 */
private fun File.avatarMimeType(): String {
    return when (extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
}

/**
 * Absolute http or https URLs and server paths under /uploads/ count as remote: "/uploads/a.jpg"
 * passes, while "/storage/a.jpg" or a content URI does not.
 */
private fun String.isRemoteAvatarUrl(): Boolean =
    startsWith("http://") || startsWith("https://") || startsWith("/uploads/")
