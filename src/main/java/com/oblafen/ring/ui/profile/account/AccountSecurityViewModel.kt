/*
 * Holds the form state for account security screens where a user binds or changes an email with a
 * verification code, or changes a password, and forwards these actions to AccountSecurityService.
 * Each input setter rewrites one StateFlow, and every setter except the visibility toggles clears
 * the shown error. The submit and send methods validate a snapshot of that state, set a busy flag
 * and launch a coroutine. When the result arrives, the busy flag is cleared and either an
 * AuthError is stored or a completion event is sent. A successful code send starts a per-second
 * countdown that blocks further sends until it reaches zero.
 */
package com.oblafen.ring.ui.profile.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.AuthFormValidator
import com.oblafen.ring.domain.auth.EmailAuthResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AccountSecurityViewModel(
    private val service: AccountSecurityService,
) : ViewModel() {
    private val mutableState = MutableStateFlow(AccountSecurityUiState())
    val state: StateFlow<AccountSecurityUiState> = mutableState.asStateFlow()

    /**
     * The buffered channel keeps completion events until the screen collects them, and
     * receiveAsFlow hands each event to only one collector, so an event is handled once.
     */
    private val eventChannel = Channel<AccountSecurityEvent>(Channel.BUFFERED)
    val events: Flow<AccountSecurityEvent> = eventChannel.receiveAsFlow()
    /**
     * Kept so that startCooldown can cancel a running countdown before starting a new one.
     */
    private var cooldownJob: Job? = null

    fun changeEmail(value: String) = update { it.copy(email = value, error = null) }
    /**
     * Non-digits are dropped and the result is cut to six characters, so "12a3-4567" becomes
     * "123456".
     */
    fun changeCode(value: String) = update { it.copy(code = value.filter { ch -> ch.isDigit() }.take(6), error = null) }
    fun changeCurrentPassword(value: String) = update { it.copy(currentPassword = value, error = null) }
    fun changeNewPassword(value: String) = update { it.copy(newPassword = value, error = null) }
    fun changeConfirmationPassword(value: String) = update { it.copy(confirmationPassword = value, error = null) }
    fun toggleCurrentPassword() = update { it.copy(showCurrentPassword = !it.showCurrentPassword) }
    fun toggleNewPassword() = update { it.copy(showNewPassword = !it.showNewPassword) }
    fun toggleConfirmationPassword() = update { it.copy(showConfirmationPassword = !it.showConfirmationPassword) }

    fun sendCode(mode: EmailSettingsMode, locale: String) {
        val current = state.value
        // Calls are ignored while a send or submit is running or the countdown is still above
        // zero.
        if (current.isSendingCode || current.isSubmitting || current.codeCooldownSeconds > 0) return
        if (!AuthFormValidator.isValidEmail(current.email)) {
            update { it.copy(error = AuthError.InvalidEmail) }
            return
        }
        update { it.copy(isSendingCode = true, error = null) }
        viewModelScope.launch {
            // The request uses the snapshot taken before launch, so edits made while it runs do
            // not change the email that is sent.
            when (val result = service.sendCode(email = current.email, locale = locale, mode = mode)) {
                is EmailAuthResult.Success -> {
                    update { state -> state.copy(isSendingCode = false) }
                    // The success value is passed as the number of countdown seconds.
                    startCooldown(result.value)
                }
                is EmailAuthResult.Failure -> update { state -> state.copy(isSendingCode = false, error = result.error) }
            }
        }
    }

    fun submitEmail(mode: EmailSettingsMode) {
        val current = state.value
        if (current.isSubmitting || current.isSendingCode) return
        // Only the first failing check is reported. For example, BIND with an empty code and a
        // weak password yields MissingCode.
        val error = when {
            !AuthFormValidator.isValidEmail(current.email) -> AuthError.InvalidEmail
            current.code.isEmpty() -> AuthError.MissingCode
            !AuthFormValidator.isValidVerificationCode(current.code) -> AuthError.InvalidCode
            // BIND needs a valid new password that matches its confirmation. CHANGE only needs a
            // non-empty current password, and its newPassword is not checked.
            mode == EmailSettingsMode.BIND && !AuthFormValidator.isValidRegistrationPassword(current.newPassword) -> AuthError.InvalidPassword
            mode == EmailSettingsMode.BIND && current.newPassword != current.confirmationPassword -> AuthError.PasswordMismatch
            mode == EmailSettingsMode.CHANGE && current.currentPassword.isEmpty() -> AuthError.MissingPassword
            else -> null
        }
        if (error != null) {
            update { it.copy(error = error) }
            return
        }
        update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            val result = when (mode) {
                EmailSettingsMode.BIND -> service.bindEmail(current.email, current.code, current.newPassword)
                EmailSettingsMode.CHANGE -> service.changeEmail(current.email, current.code, current.currentPassword)
            }
            finish(result, AccountSecurityEvent.EmailCompleted)
        }
    }

    fun submitPasswordChange() {
        val current = state.value
        // Unlike submitEmail, this only checks isSubmitting, so it can start while a code send is
        // still running.
        if (current.isSubmitting) return
        val error = when {
            current.currentPassword.isEmpty() -> AuthError.MissingPassword
            !AuthFormValidator.isValidRegistrationPassword(current.newPassword) -> AuthError.InvalidPassword
            current.newPassword != current.confirmationPassword -> AuthError.PasswordMismatch
            else -> null
        }
        if (error != null) {
            update { it.copy(error = error) }
            return
        }
        update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            val result = service.changePassword(current.currentPassword, current.newPassword)
            finish(result, AccountSecurityEvent.PasswordCompleted)
        }
    }

    /**
     * The busy flag is cleared before the event is sent. On failure, no event is sent and the
     * error is stored instead.
     */
    private suspend fun finish(result: EmailAuthResult<Unit>, event: AccountSecurityEvent) {
        when (result) {
            is EmailAuthResult.Success -> {
                update { it.copy(isSubmitting = false) }
                eventChannel.send(event)
            }
            is EmailAuthResult.Failure -> update { it.copy(isSubmitting = false, error = result.error) }
        }
    }
    private fun startCooldown(seconds: Int) {
        cooldownJob?.cancel()
        // A zero or negative value from the service still gives a one-second lock, for example 0
        // becomes 1.
        update { it.copy(codeCooldownSeconds = maxOf(1, seconds)) }
        cooldownJob = viewModelScope.launch {
            // The loop re-reads the shared state on each tick. A value of 3 ends after three
            // one-second delays, and the coercion keeps the value from dropping below zero.
            while (state.value.codeCooldownSeconds > 0) {
                delay(1_000L)
                update { current ->
                    current.copy(codeCooldownSeconds = (current.codeCooldownSeconds - 1).coerceAtLeast(0))
                }
            }
        }
    }

    /**
     * MutableStateFlow.update applies the transform atomically and may re-run it if another update
     * happens at the same time.
     */
    private inline fun update(transform: (AccountSecurityUiState) -> AccountSecurityUiState) {
        mutableState.update(transform)
    }

    class Factory(private val service: AccountSecurityService) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException when asked for a type that this ViewModel cannot be
            // assigned to.
            require(modelClass.isAssignableFrom(AccountSecurityViewModel::class.java))
            return AccountSecurityViewModel(service) as T
        }
    }
}
