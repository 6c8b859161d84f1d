/*
 * Changes the password with the same AccountSecurityViewModel and form layout as the email route,
 * using three password fields. Submit calls submitPasswordChange. Events from the view model go to
 * PasswordSettingsEventCollector with the success text and onBack.
 */
package com.oblafen.ring.ui.profile.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblafen.ring.R

/**
 * 修改密码：当前密码 + 新密码 + 确认新密码。
 */
@Composable
fun PasswordSettingsRoute(onBack: () -> Unit) {
    val viewModel = rememberAccountSecurityViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Read during composition so the collector, which runs outside composition, can show it.
    val successMessage = stringResource(R.string.account_password_changed)
    LaunchedEffect(viewModel) {
        viewModel.events.collect(PasswordSettingsEventCollector(context, successMessage, onBack))
    }
    // Unlike the email route, there is no mode: every submit is a password change.
    AccountSecurityForm(
        title = stringResource(R.string.account_change_password),
        state = state,
        onBack = onBack,
        onSubmit = viewModel::submitPasswordChange,
    ) {
        AccountPasswordField(
            stringResource(R.string.account_password_current), state.currentPassword, state.showCurrentPassword,
            viewModel::changeCurrentPassword, viewModel::toggleCurrentPassword,
        )
        AccountPasswordField(
            stringResource(R.string.account_password_new), state.newPassword, state.showNewPassword,
            viewModel::changeNewPassword, viewModel::toggleNewPassword,
        )
        AccountPasswordField(
            stringResource(R.string.auth_register_confirm_label), state.confirmationPassword,
            state.showConfirmationPassword, viewModel::changeConfirmationPassword, viewModel::toggleConfirmationPassword,
        )
    }
}
