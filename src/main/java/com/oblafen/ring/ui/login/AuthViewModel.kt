/*
 * Runs the login, registration and password-reset forms as one AuthUiState held in a StateFlow,
 * and sends one-shot outcomes such as successful sign-in or a page to open as AuthEvents through a
 * buffered channel. onIntent is the single entry point: field edits and toggles pass through
 * updateForm, and actions go to the submit methods. Each submit method checks the current
 * snapshot, sets its own submitting flag, and launches a coroutine that calls AuthUiService. Its
 * finally block clears that flag. A successful code send starts a countdown job, and the
 * reset-success and back-to-login paths cancel that countdown.
 */
package com.oblafen.ring.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.AuthFormValidator
import com.oblafen.ring.domain.auth.EmailAuthResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns login form state, authentication actions, and one-shot authentication events.
 */
class AuthViewModel(
    private val service: AuthUiService,
    initialLoginEmail: String = "",
) : ViewModel() {
    /**
     * The seed email is normalized the same way the submit paths normalize it, so a prefilled
     * address is shown exactly as it would be sent.
     */
    private val _state = MutableStateFlow(
        AuthUiState(email = AuthFormValidator.normalizeEmail(initialLoginEmail))
    )
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * With BUFFERED capacity, send suspends and trySend fails while the buffer is full.
     * receiveAsFlow hands each event to only one collector, and events sent while nothing collects
     * wait in the buffer.
     */
    private val eventChannel = Channel<AuthEvent>(Channel.BUFFERED)
    internal val events: Flow<AuthEvent> = eventChannel.receiveAsFlow()

    /**
     * Handles a login screen intent according to the current form state.
     */
    fun onIntent(intent: AuthIntent) {
        // Every branch that uses updateForm is ignored while the state reports isBusy. Edits to
        // text fields and agreements also clear the shown error.
        when (intent) {
            is AuthIntent.ChangeEmail ->
                updateForm { it.copy(email = intent.value, error = null) }

            is AuthIntent.ChangePassword ->
                updateForm { it.copy(password = intent.value, error = null) }

            is AuthIntent.ChangeRegistrationEmail ->
                updateForm { it.copy(registrationEmail = intent.value, error = null) }

            is AuthIntent.ChangeVerificationCode ->
                updateForm {
                    // Keeps only ASCII digits and then the first six of them, so "12a3 4567"
                    // becomes "123456".
                    it.copy(
                        verificationCode = intent.value.filter { c -> c in '0'..'9' }.take(6),
                        error = null,
                    )
                }

            is AuthIntent.ChangeRegistrationPassword ->
                updateForm { it.copy(registrationPassword = intent.value, error = null) }

            is AuthIntent.ChangeConfirmationPassword ->
                updateForm { it.copy(confirmationPassword = intent.value, error = null) }

            // Visibility toggles leave any current error in place, unlike the field edits above.
            AuthIntent.TogglePasswordVisibility ->
                updateForm { it.copy(isPasswordVisible = !it.isPasswordVisible) }

            AuthIntent.ToggleRegistrationPasswordVisibility ->
                updateForm {
                    it.copy(isRegistrationPasswordVisible = !it.isRegistrationPasswordVisible)
                }

            AuthIntent.ToggleConfirmationPasswordVisibility ->
                updateForm {
                    it.copy(isConfirmationPasswordVisible = !it.isConfirmationPasswordVisible)
                }

            AuthIntent.ToggleLoginAgreement ->
                updateForm {
                    it.copy(hasAcceptedLoginAgreement = !it.hasAcceptedLoginAgreement, error = null)
                }

            AuthIntent.ToggleAgreement ->
                updateForm { it.copy(hasAcceptedAgreement = !it.hasAcceptedAgreement, error = null) }

            is AuthIntent.SendVerificationCode -> sendVerificationCode(intent.locale)
            // One intent serves two forms, and the current screen decides which submission runs.
            AuthIntent.SubmitRegistration -> {
                if (_state.value.screen == AuthScreen.RESET_PASSWORD) {
                    submitPasswordReset()
                } else {
                    submitRegistration()
                }
            }
            AuthIntent.SubmitLogin -> submitLogin()
            AuthIntent.ContinueAsGuest -> continueAsGuest()
            // The login email is copied into the registration email only when that field is still
            // empty, so a half-typed registration address is kept.
            AuthIntent.OpenRegistration ->
                updateForm {
                    it.copy(
                        screen = AuthScreen.REGISTER,
                        registrationEmail = it.registrationEmail.ifEmpty { it.email },
                        error = null,
                    )
                }
            AuthIntent.BackToLogin -> returnToLogin()
            // Copies the login email and clears the code, the passwords, their visibility and
            // codeSent, so input left from registration does not carry into the reset form.
            AuthIntent.OpenForgotPassword ->
                updateForm {
                    it.copy(
                        screen = AuthScreen.RESET_PASSWORD,
                        registrationEmail = it.email,
                        verificationCode = "",
                        registrationPassword = "",
                        confirmationPassword = "",
                        isRegistrationPasswordVisible = false,
                        isConfirmationPasswordVisible = false,
                        codeSent = false,
                        error = null,
                    )
                }
            AuthIntent.OpenUserAgreement -> openExternalPage(AuthEvent.OpenUserAgreement)
            AuthIntent.OpenPrivacyPolicy -> openExternalPage(AuthEvent.OpenPrivacyPolicy)
            is AuthIntent.SelectLanguage ->
                publishWhenIdle(AuthEvent.ChangeLanguage(intent.languageTag))
        }
    }

    private fun submitLogin() {
        val state = _state.value
        // While any operation is in flight this returns at once, which prevents a second
        // concurrent login.
        if (state.isBusy) return

        // The normalized email is both validated and sent to the service. The password is sent
        // exactly as typed.
        val email = AuthFormValidator.normalizeEmail(state.email)
        // Only the first failing check is reported, in this order: email, then password, then
        // agreement.
        when {
            !AuthFormValidator.isValidEmail(email) -> {
                _state.update { it.copy(error = AuthError.InvalidEmail) }
                return
            }
            state.password.isEmpty() -> {
                _state.update { it.copy(error = AuthError.MissingPassword) }
                return
            }
            !state.hasAcceptedLoginAgreement -> {
                _state.update { it.copy(error = AuthError.AgreementRequired) }
                return
            }
        }

        _state.update { it.copy(isLoginSubmitting = true, error = null) }
        viewModelScope.launch {
            try {
                // Uses the password from the snapshot taken when the method was entered.
                when (val result = service.login(email, state.password)) {
                    is EmailAuthResult.Success -> eventChannel.send(AuthEvent.Authenticated)
                    is EmailAuthResult.Failure ->
                        _state.update { it.copy(error = result.error) }
                }
            } finally {
                // The finally block clears the flag on success, on failure, on an exception and on
                // cancellation alike.
                _state.update { it.copy(isLoginSubmitting = false) }
            }
        }
    }

    private fun sendVerificationCode(locale: String) {
        val state = _state.value
        // While a cooldown is still counting down, the request is dropped silently and no error is
        // shown.
        if (state.isBusy || state.codeCooldownSeconds > 0) return

        val email = AuthFormValidator.normalizeEmail(state.registrationEmail)
        if (!AuthFormValidator.isValidEmail(email)) {
            _state.update { it.copy(error = AuthError.InvalidEmail) }
            return
        }

        // codeSent goes back to false, so a failed resend does not leave an earlier success
        // showing.
        _state.update { it.copy(isSendingCode = true, error = null, codeSent = false) }
        viewModelScope.launch {
            try {
                // The screen in the snapshot taken at entry decides between the reset-code
                // endpoint and the registration-code endpoint.
                val result = if (state.screen == AuthScreen.RESET_PASSWORD) {
                    service.sendPasswordResetCode(email, locale)
                } else {
                    service.sendVerificationCode(email, locale)
                }
                when (result) {
                    is EmailAuthResult.Success -> {
                        _state.update {
                            // codeSent becomes true only on the reset screen. A registration send
                            // leaves it false.
                            it.copy(codeSent = state.screen == AuthScreen.RESET_PASSWORD)
                        }
                        // The success value is used as the cooldown length in seconds.
                        startCodeCooldown(result.value)
                    }
                    is EmailAuthResult.Failure ->
                        _state.update { it.copy(error = result.error) }
                }
            } finally {
                _state.update { it.copy(isSendingCode = false) }
            }
        }
    }

    private fun submitPasswordReset() {
        val state = _state.value
        if (state.isBusy) return

        val email = AuthFormValidator.normalizeEmail(state.registrationEmail)
        // Unlike registration, an empty code gives InvalidCode rather than MissingCode, and no
        // agreement is required.
        val validationError = when {
            !AuthFormValidator.isValidEmail(email) -> AuthError.InvalidEmail
            !AuthFormValidator.isValidVerificationCode(state.verificationCode) -> AuthError.InvalidCode
            !AuthFormValidator.isValidRegistrationPassword(state.registrationPassword) -> AuthError.InvalidPassword
            state.registrationPassword != state.confirmationPassword -> AuthError.PasswordMismatch
            else -> null
        }
        if (validationError != null) {
            _state.update { it.copy(error = validationError) }
            return
        }

        _state.update { it.copy(isRegistrationSubmitting = true, error = null) }
        viewModelScope.launch {
            try {
                when (
                    val result = service.resetPassword(
                        email = email,
                        code = state.verificationCode,
                        newPassword = state.registrationPassword,
                    )
                ) {
                    is EmailAuthResult.Success -> {
                        cancelCodeCooldown()
                        // Replaces the whole state with a fresh AuthUiState that keeps only the
                        // normalized email. The finally block then clears the submitting flag on
                        // this fresh state.
                        _state.value = AuthUiState(email = email)
                        // The event is sent after the state reset, and send suspends if the buffer
                        // is full.
                        eventChannel.send(AuthEvent.PasswordResetCompleted)
                    }
                    is EmailAuthResult.Failure ->
                        _state.update { it.copy(error = result.error) }
                }
            } finally {
                _state.update { it.copy(isRegistrationSubmitting = false) }
            }
        }
    }

    private fun submitRegistration() {
        val state = _state.value
        if (state.isBusy) return

        val email = AuthFormValidator.normalizeEmail(state.registrationEmail)
        // Checks run in order and the first failure wins. An empty code reports MissingCode before
        // the format check can report InvalidCode.
        val validationError = when {
            !AuthFormValidator.isValidEmail(email) -> AuthError.InvalidEmail
            state.verificationCode.isEmpty() -> AuthError.MissingCode
            !AuthFormValidator.isValidVerificationCode(state.verificationCode) -> AuthError.InvalidCode
            !AuthFormValidator.isValidRegistrationPassword(state.registrationPassword) -> AuthError.InvalidPassword
            state.registrationPassword != state.confirmationPassword -> AuthError.PasswordMismatch
            !state.hasAcceptedAgreement -> AuthError.AgreementRequired
            else -> null
        }
        if (validationError != null) {
            _state.update { it.copy(error = validationError) }
            return
        }

        _state.update { it.copy(isRegistrationSubmitting = true, error = null) }
        viewModelScope.launch {
            try {
                when (
                    val result = service.register(
                        email = email,
                        code = state.verificationCode,
                        password = state.registrationPassword,
                    )
                ) {
                    is EmailAuthResult.Success -> eventChannel.send(AuthEvent.RegistrationAuthenticated)
                    is EmailAuthResult.Failure ->
                        _state.update { it.copy(error = result.error) }
                }
            } finally {
                _state.update { it.copy(isRegistrationSubmitting = false) }
            }
        }
    }

    /**
     * Holds the running countdown so that a restart, a successful reset or a return to login can
     * cancel it.
     */
    private var cooldownJob: Job? = null

    private fun startCodeCooldown(seconds: Int) {
        // Cancelling the previous countdown first keeps two loops from writing interleaved values.
        cooldownJob?.cancel()
        // A value of zero or less becomes 1, so a successful send always blocks resending for at
        // least one second.
        val normalizedSeconds = seconds.coerceAtLeast(1)
        _state.update { it.copy(codeCooldownSeconds = normalizedSeconds) }
        cooldownJob = viewModelScope.launch {
            // For 3 seconds, the state shows 3 right away and then 2, 1 and 0, one second apart.
            for (remaining in (normalizedSeconds - 1) downTo 0) {
                delay(1_000)
                _state.update { it.copy(codeCooldownSeconds = remaining) }
            }
        }
    }

    private fun returnToLogin() {
        // Leaving is ignored while busy, so an in-flight request cannot finish against a screen
        // the user has left.
        if (_state.value.isBusy) return
        cancelCodeCooldown()

        _state.update { state ->
            if (state.screen == AuthScreen.RESET_PASSWORD) {
                AuthUiState(email = state.email)
            } else {
                state.copy(
                    screen = AuthScreen.LOGIN,
                    error = null,
                )
            }
        }
    }

    private fun openExternalPage(event: AuthEvent) {
        if (_state.value.isBusy) return
        // trySend does not suspend, and its result is ignored, so the event is dropped if the
        // buffer is full.
        eventChannel.trySend(event)
    }

    private fun cancelCodeCooldown() {
        cooldownJob?.cancel()
        cooldownJob = null
        // Zeroing the seconds lets a new code be requested at once after the countdown is
        // cancelled.
        _state.update {
            it.copy(codeCooldownSeconds = 0)
        }
    }

    private fun continueAsGuest() {
        if (_state.value.isBusy) return
        // Guest access needs the same login agreement as email login.
        if (!_state.value.hasAcceptedLoginAgreement) {
            _state.update { it.copy(error = AuthError.AgreementRequired) }
            return
        }

        _state.update { it.copy(isGuestSubmitting = true, error = null) }
        viewModelScope.launch {
            try {
                when (val result = service.continueAsGuest()) {
                    is EmailAuthResult.Success -> eventChannel.send(AuthEvent.GuestAuthenticated)
                    is EmailAuthResult.Failure ->
                        _state.update { it.copy(error = result.error) }
                }
            } finally {
                // Clears only the guest flag, which leaves the other submitting flags untouched.
                _state.update { it.copy(isGuestSubmitting = false) }
            }
        }
    }

    /**
     * Ignores the transform while busy, which freezes the form during any request.
     */
    private fun updateForm(transform: (AuthUiState) -> AuthUiState) {
        if (_state.value.isBusy) return
        _state.update(transform)
    }

    private fun publishWhenIdle(event: AuthEvent) {
        // Same busy check as openExternalPage, and the event is dropped the same way when the
        // buffer is full.
        if (!_state.value.isBusy) {
            eventChannel.trySend(event)
        }
    }
}
