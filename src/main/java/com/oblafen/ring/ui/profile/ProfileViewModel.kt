/*
 * Builds the profile screen's state from several flows and runs the screen's actions. User, bound
 * email, raw and typed BLE connection state, the bound device and three busy flags are combined
 * step by step into one eagerly started StateFlow of ProfileUiState. Event handlers and
 * updateAvatar launch coroutines in viewModelScope, set their busy flag before work and clear it
 * in finally, and report outcomes through one shared toast StateFlow. The connection toggle reads
 * the latest uiState snapshot to decide between disconnecting and reconnecting.
 */
package com.oblafen.ring.ui.profile

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.appupdate.AppUpdateCheckResult
import com.oblafen.ring.data.appupdate.AppUpdateCoordinator
import com.oblafen.ring.data.ble.BleConnectionStatus
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.cloud.ActiveWorkoutLogoutException
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.cloud.CloudLogRepository
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.data.cloud.EmailAuthRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Profile 页面 ViewModel。
 *
 * 聚合用户资料、头像和 BLE 连接状态，并暴露页面可直接渲染的 UiState。
 */
class ProfileViewModel(
    private val appContext: Context,
    private val userRepository: UserRepository,
    private val bleClient: RingBleClient,
    private val deviceRepository: DeviceRepository,
    private val cloudProfileRepository: CloudProfileRepository?,
    private val cloudLogRepository: CloudLogRepository?,
    private val cloudAuthRepository: CloudAuthRepository?,
    private val emailAuthRepository: EmailAuthRepository?,
    private val appUpdateCoordinator: AppUpdateCoordinator,
    private val rawConnectionStateFlow: Flow<Int>
) : ViewModel() {
    /**
     * Wall-clock time of the last upload that passed both guards in uploadLogs. It starts at 0, so
     * the first click always clears the cooldown. Only accepted clicks update it, so ignored
     * clicks do not extend the cooldown.
     */
    private var lastLogUploadAcceptedAt: Long = 0L
    /**
     * Single pending toast text, where null means none. Each action overwrites it and ClearToast
     * resets it. Because StateFlow drops a value equal to the current one, setting the same text
     * twice without clearing it emits only once.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Busy flags are set before the coroutine starts and reset in finally, so a second call made
     * meanwhile sees them as true.
     */
    private val _isUploadingLogs = MutableStateFlow(false)
    private val _isLoggingOut = MutableStateFlow(false)

    private val userFlow = userRepository.currentUser
    /**
     * When emailAuthRepository is null, flowOf(null) supplies one null value, so combine can still
     * emit with boundEmail always null.
     */
    private val accountFlow =
        combine(
            userFlow,
            emailAuthRepository?.boundEmail ?: flowOf(null)
        ) { user, boundEmail ->
            AccountSnapshot(
                user = user,
                boundEmail = boundEmail
            )
        }
    private val connectionStateFlow = bleClient.connectionState
    /**
     * flatMapLatest cancels the previous device observation whenever the user changes. With no
     * user, a single null means no bound device.
     */
    private val boundDeviceFlow =
        userFlow.flatMapLatest { user ->
            if (user == null) {
                flowOf(null)
            } else {
                deviceRepository.observeLatestBoundDevice(user.userId)
            }
        }
    /**
     * Groups the three busy flags into one value, so the combine below takes five sources.
     */
    private val busyStateFlow =
        combine(
            _isUploadingLogs,
            appUpdateCoordinator.isChecking,
            _isLoggingOut
        ) { isUploadingLogs, isCheckingAppVersion, isLoggingOut ->
            ProfileBusyState(
                isUploadingLogs = isUploadingLogs,
                isCheckingAppVersion = isCheckingAppVersion,
                isLoggingOut = isLoggingOut
            )
        }
    /**
     * combine emits only after each of the five sources has emitted at least once. Until then
     * uiState keeps its initial value.
     */
    private val coreStateFlow =
        combine(
            accountFlow,
            rawConnectionStateFlow,
            connectionStateFlow,
            boundDeviceFlow,
            busyStateFlow
        ) { accountState, rawConnectionState, connectionState, boundDevice, busyState ->
            ProfileCoreState(
                user = accountState.user,
                boundEmail = accountState.boundEmail,
                rawConnState = rawConnectionState,
                connState = connectionState,
                boundDevice = boundDevice,
                isUploadingLogs = busyState.isUploadingLogs,
                isCheckingAppVersion = busyState.isCheckingAppVersion,
                isLoggingOut = busyState.isLoggingOut
            )
        }

    /**
     * Started eagerly in viewModelScope, so the flow runs from construction and uiState.value is
     * readable before any collector subscribes. The initial value treats the user as a guest with
     * no device and no busy state.
     */
    val uiState: StateFlow<ProfileUiState> =
        combine(coreStateFlow, _toastMessage) { coreState, toastMessage ->
            val user = coreState.user
            val rawConnectionState = coreState.rawConnState
            val connectionState = coreState.connState
            val boundDevice = coreState.boundDevice
            val isUploadingLogs = coreState.isUploadingLogs
            val isCheckingAppVersion = coreState.isCheckingAppVersion
            val isGuestAccount = user?.accountType == AccountType.GUEST
            // The connected flag comes from the raw Int flow, not from connectionState. The flag
            // and the Connected-based fields below can therefore briefly disagree.
            val isDeviceConnected = BleConnectionStatus.isConnected(rawConnectionState)
            ProfileUiState(
                user = user,
                connectionState = connectionState,
                isGuest = isGuestAccount,
                boundEmail = coreState.boundEmail,
                deviceName =
                    (connectionState as? BleConnectionState.Connected)?.device?.name
                        ?: (connectionState as? BleConnectionState.Connected)?.device?.deviceId?.takeLast(5)?.let {
                            // Reached only when the connected device has no name. For example,
                            // deviceId "AA:BB:CC:DD:EE:FF" gives the format argument "EE:FF".
                            // Otherwise the name falls back to the bound device's brand name, then
                            // to the default name. The MAC address and firmware fall back in the
                            // same way, from the connected device to the bound device.
                            string(R.string.profile_device_short_name_format, it)
                        }
                        ?: boundDevice?.brandName?.let {
                            // Uses the brand of the latest bound device even while disconnected,
                            // so a previously paired ring keeps a readable name.
                            string(R.string.profile_device_brand_name_format, it)
                        } ?: string(R.string.profile_default_device_name),
                deviceMacAddress =
                    (connectionState as? BleConnectionState.Connected)?.device?.deviceId
                        ?: boundDevice?.macAddress,
                deviceFirmwareVersion =
                    (connectionState as? BleConnectionState.Connected)?.device?.firmwareVersion
                        ?: boundDevice?.firmwareVersion,
                isDeviceConnected = isDeviceConnected,
                groups =
                    buildGroups(
                        firmwareVersion =
                            (connectionState as? BleConnectionState.Connected)?.device?.firmwareVersion
                                ?: boundDevice?.firmwareVersion,
                        isGuestAccount = isGuestAccount,
                        boundEmail = coreState.boundEmail,
                        hasBoundDevice = boundDevice != null,
                        isUploadingLogs = isUploadingLogs,
                        isCheckingAppVersion = isCheckingAppVersion
                    ),
                isUploadingLogs = isUploadingLogs,
                isCheckingAppVersion = isCheckingAppVersion,
                isLoggingOut = coreState.isLoggingOut,
                toastMessage = toastMessage
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = ProfileUiState(
                groups =
                    buildGroups(
                        firmwareVersion = null,
                        isGuestAccount = true,
                        boundEmail = null,
                        hasBoundDevice = false,
                        isUploadingLogs = false,
                        isCheckingAppVersion = false
                    )
            )
        )

    /**
     * Always returns the same four groups in the same order: device, account, version and
     * protocol. Only the item contents vary with the arguments. While an app version check runs,
     * the version row swaps its literal value for the checking text. Firmware shows "--" when the
     * version is null or blank.
     */
    private fun buildGroups(
        firmwareVersion: String?,
        isGuestAccount: Boolean,
        boundEmail: String?,
        hasBoundDevice: Boolean,
        isUploadingLogs: Boolean,
        isCheckingAppVersion: Boolean
    ): List<ProfileGroup> = listOf(
        ProfileGroup(
            title = R.string.profile_group_device,
            items =
                if (hasBoundDevice) {
                    // Device group has one row only when a bound device exists. Otherwise the
                    // group is still returned, with no items.
                    listOf(
                        ProfileItemData(
                            id = "profile-my-device",
                            titleResId = R.string.profile_menu_device_info,
                            iconType = ProfileIconType.DEVICE,
                            trailingType = ProfileTrailingType.STATUS_DOT,
                            action = ProfileAction.NAVIGATE
                        )
                    )
                } else {
                    // An empty items list keeps the group in the list, so the UI decides whether
                    // to render an empty group.
                    emptyList()
                }
        ),
        ProfileGroup(
            title = R.string.profile_group_account,
            items = listOf(
                ProfileItemData(
                    id = "user_info",
                    titleResId = R.string.profile_menu_user_info,
                    iconType = ProfileIconType.USER_INFO,
                    action = ProfileAction.NAVIGATE
                ),
                ProfileItemData(
                    id = "email_account",
                    titleResId = if (isGuestAccount) {
                        // Guests are offered binding an email. Other accounts see the
                        // email/password entry, with the bound email as the row value.
                        R.string.profile_menu_bind_email
                    } else {
                        R.string.profile_menu_email_password
                    },
                    value = boundEmail,
                    iconType = ProfileIconType.EMAIL,
                    action = ProfileAction.NAVIGATE
                ),
                ProfileItemData(
                    id = "locale_settings",
                    titleResId = R.string.profile_menu_locale_settings,
                    iconType = ProfileIconType.LOCALE_SETTINGS,
                    action = ProfileAction.NAVIGATE
                ),
                ProfileItemData(
                    id = "unit_settings",
                    titleResId = R.string.profile_menu_unit_settings,
                    iconType = ProfileIconType.UNIT_SETTINGS,
                    action = ProfileAction.NAVIGATE
                )
            )
        ),
        ProfileGroup(
            title = R.string.profile_group_version,
            items = listOf(
                ProfileItemData(
                    id = "app_version",
                    titleResId = R.string.profile_menu_app_version,
                    value = if (isCheckingAppVersion) null else BuildConfig.VERSION_NAME,
                    valueResId = if (isCheckingAppVersion) R.string.profile_status_checking else null,
                    iconType = ProfileIconType.VERSION,
                    trailingType = ProfileTrailingType.VALUE,
                    action = ProfileAction.NAVIGATE
                ),
                ProfileItemData(
                    id = "device_firmware",
                    titleResId = R.string.profile_menu_firmware_version,
                    value = firmwareVersion?.takeIf { it.isNotBlank() } ?: "--",
                    iconType = ProfileIconType.FIRMWARE,
                    trailingType = ProfileTrailingType.VALUE,
                    action = ProfileAction.NAVIGATE
                ),
                ProfileItemData(
                    id = "upload_logs",
                    titleResId = R.string.profile_menu_upload_logs,
                    valueResId = if (isUploadingLogs) R.string.profile_status_uploading else null,
                    iconType = ProfileIconType.LOG_UPLOAD,
                    trailingType =
                        if (isUploadingLogs) {
                            // While uploading, the row shows the uploading status text in place of
                            // the arrow.
                            ProfileTrailingType.VALUE
                        } else {
                            ProfileTrailingType.ARROW
                        },
                    action = ProfileAction.NAVIGATE
                )
            )
        ),
        ProfileGroup(
            title = R.string.profile_group_protocol,
            items = listOf(
                ProfileItemData(
                    id = "privacy",
                    titleResId = R.string.profile_menu_privacy,
                    iconType = ProfileIconType.PRIVACY,
                    action = ProfileAction.NAVIGATE
                )
            )
        )
    )

    /**
     * Navigation events change no state in this ViewModel. Every other event starts an action or
     * clears the toast.
     */
    fun onEvent(event: ProfileEvent) {
        when (event) {
            ProfileEvent.NavigateToUserInfo,
            ProfileEvent.NavigateToPhoneBinding,
            ProfileEvent.NavigateToHealthSettings,
            ProfileEvent.NavigateToBloodSugarCalibration,
            ProfileEvent.NavigateToPrivacy,
            ProfileEvent.NavigateToAbout,
            ProfileEvent.NavigateToDebug -> Unit
            ProfileEvent.ToggleDeviceConnection -> toggleDeviceConnection()
            ProfileEvent.UploadLogs -> uploadLogs()
            ProfileEvent.CheckAppVersion -> checkAppVersion()
            ProfileEvent.Logout -> logout()
            // Dismisses the current toast so the next message, even an identical one, is emitted
            // again.
            ProfileEvent.ClearToast -> _toastMessage.value = null
        }
    }

    /**
     * Shows a checking toast, then replaces it with the outcome. A prompted or user-ignored update
     * clears the toast, because the coordinator has already handled the user-facing step. The
     * coordinator's isChecking flow drives the version row's checking state through busyStateFlow.
     */
    private fun checkAppVersion() {
        viewModelScope.launch {
            AppLogger.i(TAG, "checkAppVersion clicked")
            _toastMessage.value = string(R.string.profile_update_checking)
            // Passes a source tag and a boolean flag to the coordinator, unchanged.
            when (val result = appUpdateCoordinator.checkForUpdate("profile_app_version", true)) {
                AppUpdateCheckResult.NoUpdate -> _toastMessage.value = string(R.string.profile_update_no_update)
                AppUpdateCheckResult.UpdatePrompted -> _toastMessage.value = null
                AppUpdateCheckResult.IgnoredByUser -> _toastMessage.value = null
                is AppUpdateCheckResult.Failed -> {
                    AppLogger.w(TAG, "checkAppVersion: failed, error=${result.message}")
                    _toastMessage.value = string(R.string.profile_update_check_failed_format, result.message)
                }
            }
        }
    }

    /**
     * Re-entry is blocked while a logout is in flight. If no auth repository exists, only a toast
     * is shown and the busy flag is never set. A successful logout leaves the toast untouched. A
     * failure caused by ActiveWorkoutLogoutException gets its own message, and every other failure
     * gets the generic one.
     */
    private fun logout() {
        if (_isLoggingOut.value) return
        val repository =
            cloudAuthRepository ?: run {
                _toastMessage.value = string(R.string.profile_logout_unavailable)
                return
            }
        _isLoggingOut.value = true
        viewModelScope.launch {
            try {
                repository
                    .logout()
                    .onFailure { error ->
                        _toastMessage.value =
                            if (error is ActiveWorkoutLogoutException) {
                                string(R.string.profile_logout_active_workout)
                            } else {
                                string(R.string.profile_logout_failed)
                            }
                    }
            } finally {
                // Resetting in finally clears the flag even if logout throws or the coroutine is
                // cancelled.
                _isLoggingOut.value = false
            }
        }
    }

    /**
     * Two guards run before any work. An upload in progress shows a wait toast. A click within 5
     * seconds of the last accepted one is silently dropped. For example, if the last upload was
     * accepted at 10000 ms, a click at 13000 ms is ignored (3000 < 5000), while a click at 15000
     * ms is accepted.
     */
    private fun uploadLogs() {
        val now = System.currentTimeMillis()
        if (_isUploadingLogs.value) {
            _toastMessage.value = string(R.string.profile_logs_uploading_wait)
            AppLogger.d(TAG, "uploadLogs ignored: already uploading")
            return
        }
        if (now - lastLogUploadAcceptedAt < LOG_UPLOAD_CLICK_COOLDOWN_MS) {
            AppLogger.d(TAG, "uploadLogs ignored: cooldown, elapsed=${now - lastLogUploadAcceptedAt}ms")
            return
        }
        lastLogUploadAcceptedAt = now
        _isUploadingLogs.value = true
        viewModelScope.launch {
            try {
                AppLogger.i(TAG, "uploadLogs clicked")
                _toastMessage.value = string(R.string.profile_logs_uploading)
                // Falls back to asking the application to prepare a log repository when none was
                // injected. If both are missing, the user sees "cloud not ready".
                val repository = cloudLogRepository
                    ?: RingApp.instance?.ensureCloudLogRepositoryReady("profile_upload_logs")
                if (repository == null) {
                    AppLogger.w(TAG, "uploadLogs: cloud log repository unavailable")
                    _toastMessage.value = string(R.string.profile_cloud_not_ready)
                    // Returning from launch still runs the finally block, so the uploading flag is
                    // cleared on this path too.
                    return@launch
                }
                AppLogger.i(TAG, "uploadLogs: start")
                // The success value is logged as the log id. On failure, a null exception message
                // is replaced by the generic unknown-error text.
                repository.uploadLogs()
                    .onSuccess {
                        AppLogger.i(TAG, "uploadLogs: success, logId=$it")
                        _toastMessage.value = string(R.string.profile_logs_upload_success)
                    }
                    .onFailure {
                        AppLogger.w(TAG, "uploadLogs: failed, error=${it.message}")
                        _toastMessage.value =
                            string(
                                R.string.profile_logs_upload_failed_format,
                                it.message ?: string(R.string.common_unknown_error)
                            )
                    }
            } finally {
                _isUploadingLogs.value = false
            }
        }
    }

    /**
     * Runs three steps in order: copy the cropped image into app-private storage, store its local
     * URI on the user, then try the cloud upload. A failure in either of the first two steps shows
     * a toast and stops. The cloud step starts only after the local update succeeds.
     */
    fun updateAvatar(
        context: Context,
        croppedUri: Uri
    ) {
        viewModelScope.launch {
            val user = userRepository.getCurrentUser()
            if (user == null) {
                _toastMessage.value = string(R.string.profile_user_not_initialized)
                return@launch
            }
            // runCatching also catches the IllegalArgumentException thrown by require when the
            // input stream is null. onFailure shows the toast, and getOrElse then leaves the
            // coroutine.
            val avatarLocalUrl =
                runCatching {
                    copyAvatarToPrivateFile(
                        context = context.applicationContext,
                        croppedUri = croppedUri,
                        userId = user.userId
                    )
                }.onFailure {
                    AppLogger.e(TAG, "updateAvatar: save avatar failed", it)
                    _toastMessage.value = string(R.string.profile_avatar_save_failed)
                }.getOrElse { return@launch }

            // The cloud upload receives the updated user's updatedAt, so the server gets the same
            // timestamp as the local change.
            userRepository.updateAvatarUrl(avatarLocalUrl)
                .onSuccess { updatedUser ->
                    uploadAvatarToCloudIfReady(
                        localAvatarUrl = avatarLocalUrl,
                        clientUpdatedAt = updatedUser.updatedAt
                    )
                }
                .onFailure {
                    AppLogger.e(TAG, "updateAvatar: update user failed", it)
                    _toastMessage.value = string(R.string.profile_avatar_update_failed)
                }
        }
    }

    /**
     * The local avatar is already saved when this runs. A missing repository or unusable path
     * therefore still reports "avatar updated", and a cloud failure reports success with a
     * cloud-failed note. The returned cloud URL is only normalized for logging and never stored.
     */
    private suspend fun uploadAvatarToCloudIfReady(
        localAvatarUrl: String,
        clientUpdatedAt: Long
    ) {
        val repository = cloudProfileRepository
        if (repository == null) {
            _toastMessage.value = string(R.string.profile_avatar_updated)
            return
        }

        // The local URL is the file URI string built by copyAvatarToPrivateFile, so its path is
        // the absolute file path.
        val file = Uri.parse(localAvatarUrl).path?.let(::File)
        if (file == null) {
            _toastMessage.value = string(R.string.profile_avatar_updated)
            return
        }

        repository.uploadAvatar(
            file,
            clientUpdatedAt
        ).onSuccess { cloudAvatarUrl ->
            val normalizedCloudAvatarUrl = resolveCloudAvatarUrl(cloudAvatarUrl)
            AppLogger.i(
                TAG,
                "updateAvatar: cloud avatar synced, local avatar kept, cloudAvatarUrl=$normalizedCloudAvatarUrl"
            )
            _toastMessage.value = string(R.string.profile_avatar_updated)
        }.onFailure { error ->
            AppLogger.w(TAG, "updateAvatar: cloud upload failed, error=${error.message}")
            _toastMessage.value = string(R.string.profile_avatar_updated_cloud_failed)
        }
    }

    private fun resolveCloudAvatarUrl(rawAvatarUrl: String): String {
        val avatarUrl = rawAvatarUrl.trim()
        if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
            return avatarUrl
        }

        // Relative paths are resolved against the origin of the cloud API base URL
        val origin = com.oblafen.ring.BuildConfig.API_BASE_URL.substringBefore("/api/").trimEnd('/')
        // Adds a missing leading slash so origin and path always join with exactly one slash.
        val normalizedPath = if (avatarUrl.startsWith("/")) avatarUrl else "/$avatarUrl"
        return "$origin$normalizedPath"
    }

    private suspend fun copyAvatarToPrivateFile(
        context: Context,
        croppedUri: Uri,
        userId: Long
    ): String =
        withContext(Dispatchers.IO) {
            val avatarDir = File(context.filesDir, AVATAR_DIR_NAME)
            // The directory is created when missing. The boolean result is ignored because an
            // existing directory also returns false.
            avatarDir.mkdirs()

            val avatarFile = File(avatarDir, "avatar_${userId}_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(croppedUri).use { input ->
                require(input != null) { string(R.string.profile_avatar_read_failed) }
                FileOutputStream(avatarFile).use { output ->
                    input.copyTo(output)
                }
            }

            // Old files are removed only after the copy succeeds, so a failed copy leaves the
            // previous avatar in place. The trailing underscore in the prefix keeps user 1's
            // cleanup from matching user 12's files. Failed deletions are ignored.
            avatarDir.listFiles { file ->
                file.name.startsWith("avatar_${userId}_") && file.name != avatarFile.name
            }?.forEach {
                runCatching { it.delete() }
            }

            Uri.fromFile(avatarFile).toString()
        }

    /**
     * Decides direction from the current uiState snapshot. Disconnecting notifies the supervisor,
     * then asks the controller and records a user disconnect on success. Connecting requires a
     * supervisor, Bluetooth on, a current user and a known MAC address. It sets the auto-connect
     * target before asking the supervisor to connect. Any exception becomes a formatted toast,
     * with an empty string when there is no message.
     */
    private fun toggleDeviceConnection() {
        viewModelScope.launch {
            try {
                val isConnected = uiState.value.isDeviceConnected
                if (isConnected) {
                    // The supervisor is told about the user-initiated disconnect before the link
                    // is dropped.
                    RingApp.instance?.bleConnectionSupervisorOrNull()?.onUserDisconnect()
                    val result = bleClient.connectionController.disconnect()
                    // Any result other than Success, including error or loading variants, counts
                    // as a failed disconnect.
                    if (result !is com.oblafen.ring.core.common.Result.Success) {
                        _toastMessage.value = string(R.string.profile_device_disconnect_failed)
                    } else {
                        // The MAC address comes from the snapshot, so it is the connected deviceId
                        // or, failing that, the bound device's address.
                        uiState.value.deviceMacAddress?.let { macAddress ->
                            deviceRepository.markUserDisconnected(macAddress, "user_disconnect")
                        }
                        _toastMessage.value = string(R.string.device_status_disconnected)
                    }
                } else {
                    val supervisor = RingApp.instance?.bleConnectionSupervisorOrNull()
                    when {
                        supervisor == null -> {
                            _toastMessage.value = string(R.string.profile_connection_service_not_ready)
                        }
                        !supervisor.isBluetoothEnabled() -> {
                            _toastMessage.value = string(R.string.profile_bluetooth_disabled_reconnect)
                        }
                        else -> {
                            val user = userRepository.getCurrentUser()
                            val macAddress = uiState.value.deviceMacAddress
                            if (user == null || macAddress.isNullOrBlank()) {
                                _toastMessage.value = string(R.string.profile_no_reconnect_device)
                            } else {
                                deviceRepository.setAutoConnectTarget(user.userId, macAddress)
                                supervisor.onUserConnectRequested(macAddress)
                                _toastMessage.value = string(R.string.profile_reconnecting)
                                // A successful reconnect leaves the reconnecting toast in place.
                                // The connected state then reaches the UI through the connection
                                // flows.
                                val connected = supervisor.ensureConnected("profile_click")
                                if (!connected) {
                                    // A failed reconnect is recorded like a user disconnect, with
                                    // its own reason string.
                                    deviceRepository.markUserDisconnected(macAddress, "user_reconnect_failed")
                                    _toastMessage.value = string(R.string.profile_reconnect_failed)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                _toastMessage.value = string(
                    R.string.common_operation_exception_format,
                    e.message.orEmpty()
                )
            }
        }
    }

    /**
     * Resolves text against the application context. Formatting is applied only when arguments are
     * given.
     */
    private fun string(
        @StringRes resId: Int,
        vararg formatArgs: Any
    ): String = if (formatArgs.isEmpty()) {
        appContext.getString(resId)
    } else {
        appContext.getString(resId, *formatArgs)
    }

    /**
     * ViewModel 工厂，从 Application 获取依赖并创建页面状态容器。
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The ViewModel cannot be created before the application instance exists, so this
            // throws instead of building with missing dependencies.
            val app = RingApp.instance ?: throw IllegalStateException("RingApp instance is null")
            // Always builds a ProfileViewModel and casts it to T, whatever modelClass asks for.
            return ProfileViewModel(
                appContext = app.applicationContext,
                userRepository = app.userRepository,
                bleClient = app.bleClient,
                deviceRepository = app.deviceRepository,
                cloudProfileRepository = app.cloudProfileRepository,
                cloudLogRepository = app.cloudLogRepository,
                cloudAuthRepository = app.cloudAuthRepository,
                emailAuthRepository = app.emailAuthRepository,
                appUpdateCoordinator = app.appUpdateCoordinator,
                rawConnectionStateFlow = app.connectStateFlow
            ) as T
        }
    }

    companion object {
        private const val TAG = "ProfileViewModel"
        /**
         * Subdirectory of filesDir that holds the per-user avatar copies.
         */
        private const val AVATAR_DIR_NAME = "avatars"
        /**
         * Minimum gap between two accepted log upload clicks: 5 seconds.
         */
        private const val LOG_UPLOAD_CLICK_COOLDOWN_MS = 5_000L
    }
}
