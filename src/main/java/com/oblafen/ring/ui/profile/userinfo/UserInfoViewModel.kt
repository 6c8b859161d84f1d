/*
 * Backs the user profile editing screen, holding nickname, height, weight, sex, age and skin
 * colour in one StateFlow. On creation it waits for the first non-null user from the repository,
 * fills the state from it with fallback defaults, and schedules a device sync if that record still
 * carries a pending flag. Each edit event updates the state and launches a save that writes the
 * whole profile locally with a sync flag, then hands syncing to the coordinator. A failed save
 * shows a formatted error as a toast until ClearToast resets it.
 */
package com.oblafen.ring.ui.profile.userinfo

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.DeviceSettingsSyncCoordinator
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.domain.user.UserSkinColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserInfoViewModel(
    private val appContext: Context,
    private val userRepository: UserRepository,
    private val settingsSyncCoordinator: DeviceSettingsSyncCoordinator
) : ViewModel() {

    /**
     * Every change replaces the whole state with a copy, so collectors always see a complete
     * snapshot.
     */
    private val _uiState = MutableStateFlow(UserInfoUiState())
    val uiState: StateFlow<UserInfoUiState> = _uiState.asStateFlow()

    // Serialises local writes so they complete in the order the saves were requested.
    private val saveMutex = Mutex()

    init {
        viewModelScope.launch {
            // Only the first non-null user is read, so later repository changes do not refresh the
            // form; until one arrives the screen shows the defaults in UserInfoUiState. For
            // example, a stored height of 250 fails takeIf and becomes 170.
            val user = userRepository.currentUser.filterNotNull().first()

            // 读取本地当前用户信息，超出范围的值使用默认值
            _uiState.value = _uiState.value.copy(
                nickname = user.nickname ?: "",
                height = user.height?.takeIf { it in 100..220 } ?: 170,
                weight = user.weight?.takeIf { it in 40..120 } ?: 65,
                sex = user.sex?.takeIf { it in 0..1 } ?: 0,
                age = user.age?.takeIf { it in 10..100 } ?: 28,
                skinColor = user.skinColor?.takeIf { UserSkinColor.isValid(it) } ?: 2
            )

            // Logs the stored values as read, before range checks, so they may differ from what
            // the state shows.
            AppLogger.i(TAG, "loaded local user info: nickname=${user.nickname}, height=${user.height}, weight=${user.weight}, sex=${user.sex}, age=${user.age}, skinColor=${user.skinColor}")

            // Runs only after the state has been filled, so a pending sync is scheduled just once
            // per screen open.
            tryPendingSync(user)
        }
    }

    /**
     * Schedules nothing when the user is null or has no pending flag.
     */
    private fun tryPendingSync(user: UserAccount?) {
        // 检查是否有待同步标记
        if (user != null && user.pendingDeviceSync) {
            AppLogger.i(TAG, "init: found pendingDeviceSync, scheduling settings sync")
            settingsSyncCoordinator.scheduleCurrentPendingSync("user_info_screen_open")
        }
    }

    /**
     * The numeric setters clamp to the same ranges used on load but keep the bound instead of
     * falling back to a default: SetHeight(250) stores 220, not 170. Every case except ClearToast
     * starts a save.
     */
    fun onEvent(event: UserInfoEvent) {
        when (event) {
            is UserInfoEvent.SetNickname -> {
                _uiState.value = _uiState.value.copy(nickname = event.nickname)
                saveCurrentState("nickname_changed")
            }
            is UserInfoEvent.SetHeight -> {
                _uiState.value = _uiState.value.copy(height = event.height.coerceIn(100, 220))
                saveCurrentState("height_changed")
            }
            is UserInfoEvent.SetWeight -> {
                _uiState.value = _uiState.value.copy(weight = event.weight.coerceIn(40, 120))
                saveCurrentState("weight_changed")
            }
            is UserInfoEvent.SetSex -> {
                _uiState.value = _uiState.value.copy(sex = event.sex)
                saveCurrentState("sex_changed")
            }
            is UserInfoEvent.SetAge -> {
                _uiState.value = _uiState.value.copy(age = event.age.coerceIn(10, 100))
                saveCurrentState("age_changed")
            }
            is UserInfoEvent.SetSkinColor -> {
                _uiState.value = _uiState.value.copy(skinColor = event.skinColor.coerceIn(0, 6))
                saveCurrentState("skin_color_changed")
            }
            UserInfoEvent.ClearToast -> {
                _uiState.value = _uiState.value.copy(toastMessage = null)
            }
        }
    }

    private fun saveCurrentState(reason: String) {
        viewModelScope.launch {
            // Reads the state when this coroutine starts, and the write sends every field, not
            // just the one that changed.
            val state = _uiState.value

            try {
                // 先把用户信息保存到本地（带同步标记）
                saveMutex.withLock { withContext(Dispatchers.IO) {
                    userRepository.updateUserBodyInfoWithSyncFlag(
                        nickname = state.nickname,
                        height = state.height,
                        weight = state.weight,
                        sex = state.sex,
                        age = state.age,
                        skinColor = state.skinColor
                    ).onFailure { throw it }
                } }

                // Reached only after the local write succeeded.
                _uiState.value = _uiState.value.copy(
                    saveSuccess = true
                )

                AppLogger.i(TAG, "user info saved locally with pending sync flag: reason=$reason")

                // 交给 DeviceSettingsSyncCoordinator 统一同步
                settingsSyncCoordinator.scheduleCurrentPendingSync("user_info_$reason")
            } catch (e: Exception) {
                // The exception message fills the format string, or an empty string when the
                // message is null.
                _uiState.value = _uiState.value.copy(
                    saveSuccess = false,
                    toastMessage = string(R.string.user_info_save_failed_format, e.message.orEmpty())
                )
            }
        }
    }

    companion object {
        private const val TAG = "UserInfoViewModel"
    }

    /**
     * Takes its dependencies from the application singleton and throws IllegalStateException if
     * that instance is not yet available.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val app = RingApp.getInstance() ?: throw IllegalStateException("RingApp instance is null")
            @Suppress("UNCHECKED_CAST")
            return UserInfoViewModel(
                appContext = app.applicationContext,
                userRepository = app.userRepository,
                settingsSyncCoordinator = app.deviceSettingsSyncCoordinator
            ) as T
        }
    }

    /**
     * Resolves format strings through the application context held by this ViewModel.
     */
    private fun string(resId: Int, vararg args: Any): String {
        return appContext.getString(resId, *args)
    }
}
