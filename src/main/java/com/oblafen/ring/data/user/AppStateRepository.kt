/*
 * Holds the onboarding flags in memory and persists each change. Every setter runs through one
 * mutex-guarded update that bumps the revision, stamps updatedAt, upserts the row, then publishes
 * the new state and calls onSaved. Reads come straight from the in-memory state and never touch
 * the database. Because the mutex serialises writes, two concurrent setters never build on the
 * same revision.
 */
package com.oblafen.ring.data.user

import com.oblafen.ring.data.local.dao.AppStateDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 引导状态仓库：初值取自启动时的本地身份快照（LocalIdentitySnapshot.appState），
 * 每次修改先写入 Room 的 app_state 单行，写入成功后才发布到 [state]，再交给 onSaved。
 */
class AppStateRepository(
    private val appStateDao: AppStateDao,
    initialState: AppState,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val onSaved: suspend (AppState) -> Unit = {},
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<AppState> = _state.asStateFlow()

    // These getters read the latest published value, which is the last successful save or the
    // reset state.
    val isOnboardingCompleted: Boolean get() = _state.value.onboardingCompleted
    val isUserInfoSetupCompleted: Boolean get() = _state.value.userInfoSetupCompleted
    val isDeviceBindingCompleted: Boolean get() = _state.value.deviceBindingCompleted

    suspend fun setOnboardingCompleted(completed: Boolean) = update { it.copy(onboardingCompleted = completed) }

    suspend fun setUserInfoSetupCompleted(completed: Boolean) = update { it.copy(userInfoSetupCompleted = completed) }

    suspend fun setDeviceBindingCompleted(completed: Boolean) = update { it.copy(deviceBindingCompleted = completed) }

    /**
     * 注销账号后调用，此时本地表已清空：只把内存状态退回全新安装，
     * 新账号的状态在其第一次修改时写入（user_profile 与 app_state 要么都在，要么都不在）。
     */
    suspend fun resetForNewAccount() = mutex.withLock {
        // The revision restarts at the default 1, and nothing is written to the database here.
        _state.value = AppState(updatedAt = nowProvider())
    }

    private suspend fun update(transform: (AppState) -> AppState) = mutex.withLock {
        val current = _state.value
        // The revision grows by one on every save: from revision 3, the next save writes 4.
        val updated = transform(current).copy(revision = current.revision + 1, updatedAt = nowProvider())
        // If the upsert throws, publishing and onSaved are both skipped, so memory never runs
        // ahead of the stored row.
        appStateDao.upsert(updated.toEntity())
        _state.value = updated
        // onSaved runs while the lock is still held, so a slow callback delays the next update.
        onSaved(updated)
    }
}
