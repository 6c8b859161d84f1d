/*
 * Connects the authentication view model to Compose: the state's current screen picks which screen
 * composable is drawn, every user intent goes back to the view model, and one-shot events become
 * navigation callbacks or a toast. Back presses away from the login screen return to login unless
 * the state is busy.
 */
package com.oblafen.ring.ui.login

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblafen.ring.R

@Composable
fun LoginRoute(
    viewModel: AuthViewModel,
    onAuthenticated: () -> Unit,
    onGuestAuthenticated: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onChangeLanguage: (String) -> Unit,
) {
    val context = LocalContext.current
    val state = viewModel.state.collectAsStateWithLifecycle().value

    // Keyed on the view model, so event collection starts once and restarts only when a different
    // view model is passed in.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                AuthEvent.PasswordResetCompleted -> Toast.makeText(
                    context,
                    R.string.auth_reset_success,
                    Toast.LENGTH_LONG,
                ).show()
                AuthEvent.Authenticated -> onAuthenticated()
                AuthEvent.RegistrationAuthenticated -> onAuthenticated()
                AuthEvent.GuestAuthenticated -> onGuestAuthenticated()
                AuthEvent.OpenUserAgreement -> onOpenUserAgreement()
                AuthEvent.OpenPrivacyPolicy -> onOpenPrivacyPolicy()
                is AuthEvent.ChangeLanguage -> onChangeLanguage(event.languageTag)
            }
        }
    }

    // Disabled on the login screen so back presses there go to other handlers.
    BackHandler(enabled = state.screen != AuthScreen.LOGIN) {
        // While busy the press is still consumed but does nothing.
        if (!state.isBusy) {
            viewModel.onIntent(AuthIntent.BackToLogin)
        }
    }

    when (state.screen) {
        AuthScreen.LOGIN -> LoginScreen(
            state = state,
            onIntent = viewModel::onIntent,
        )
        AuthScreen.REGISTER -> RegisterScreen(
            state = state,
            onIntent = viewModel::onIntent,
        )
        AuthScreen.RESET_PASSWORD -> RegisterScreen(
            state = state,
            onIntent = viewModel::onIntent,
        )
        else -> Unit
    }
}
