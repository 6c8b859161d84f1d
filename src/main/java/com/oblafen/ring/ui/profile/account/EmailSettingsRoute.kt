/*
 * Runs the bind-email flow for guests and the change-email flow for everyone else on a shared
 * AccountSecurityViewModel. Fields write into the view model through its change callbacks and are
 * redrawn from its state. The send-code button and submit call into it with the mode, and one-off
 * events are collected by EmailSettingsEventCollector. AccountSecurityForm, AccountTextField and
 * AccountPasswordField are shared with the password route. rememberAccountSecurityViewModel gives
 * both routes the same factory wiring.
 */
package com.oblafen.ring.ui.profile.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.ui.auth.authErrorMessageRes
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.navigation.rememberEmailAuthRepositoryProvider
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * 绑定邮箱（访客）或修改邮箱：邮箱 + 验证码（倒计时）+ 新密码或当前密码。
 */
@Composable
fun EmailSettingsRoute(mode: EmailSettingsMode, onBack: () -> Unit) {
    val viewModel = rememberAccountSecurityViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This is the language tag of the first configured locale, e.g. "en-US". If no locale is
    // present, it becomes an empty string. It is passed along with every send-code request.
    val locale = LocalConfiguration.current.locales[0]?.toLanguageTag().orEmpty()
    // Resolved here because the event collector runs outside composition, where stringResource
    // cannot be called.
    val successMessage = stringResource(
        if (mode == EmailSettingsMode.BIND) R.string.account_email_bound else R.string.account_email_changed
    )
    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // is returned.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(EmailSettingsEventCollector(context, successMessage, onBack))
    }
    AccountSecurityForm(
        title = stringResource(
            if (mode == EmailSettingsMode.BIND) R.string.profile_menu_bind_email else R.string.account_change_email
        ),
        state = state,
        onBack = onBack,
        onSubmit = { viewModel.submitEmail(mode) },
    ) {
        AccountTextField(stringResource(R.string.auth_email_label), state.email, viewModel::changeEmail, KeyboardType.Email)
        AccountTextField(stringResource(R.string.auth_register_code_label), state.code, viewModel::changeCode, KeyboardType.Number)
        val sendCodeContent = EmailSendCodeButtonContent(state)
        // Enabled only while no code is being sent and the cooldown is exactly 0. A cooldown of 30
        // keeps it disabled until the view model counts it down.
        TextButton(
            onClick = EmailSendCodeAction({ viewModel.sendCode(mode, it) }, locale),
            enabled = !state.isSendingCode && state.codeCooldownSeconds == 0,
        ) {
            with(sendCodeContent) { invoke() }
        }
        // Binding asks for a new password plus its confirmation. Changing the email asks for the
        // current password instead.
        if (mode == EmailSettingsMode.BIND) {
            AccountPasswordField(
                stringResource(R.string.account_password_new), state.newPassword, state.showNewPassword,
                viewModel::changeNewPassword, viewModel::toggleNewPassword,
            )
            AccountPasswordField(
                stringResource(R.string.auth_register_confirm_label), state.confirmationPassword,
                state.showConfirmationPassword, viewModel::changeConfirmationPassword, viewModel::toggleConfirmationPassword,
            )
        } else {
            AccountPasswordField(
                stringResource(R.string.account_password_current), state.currentPassword, state.showCurrentPassword,
                viewModel::changeCurrentPassword, viewModel::toggleCurrentPassword,
            )
        }
    }
}

/** 账号安全表单共用的 ViewModel：LiveAccountSecurityService 每次调用时从 RingApp 取邮箱仓库。 */
@Composable
internal fun rememberAccountSecurityViewModel(): AccountSecurityViewModel {
    // This cast also requires the application to be a RingApp.
    val app = LocalContext.current.applicationContext as RingApp
    val repositoryProvider = rememberEmailAuthRepositoryProvider(app)
    // viewModel() returns the instance already held by the current ViewModelStoreOwner. The
    // factory built here is only used when no instance exists yet.
    return viewModel(factory = AccountSecurityViewModel.Factory(LiveAccountSecurityService(repositoryProvider)))
}

/**
 * Lays out the caller's fields and then an optional error and the submit button. state.error is
 * mapped to a message through authErrorMessageRes. Submit is disabled while isSubmitting is true,
 * to block repeated requests.
 */
@Composable
internal fun AccountSecurityForm(
    title: String,
    state: AccountSecurityUiState,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    fields: @Composable () -> Unit,
) {
    val colors = LocalRingColors.current
    Column(Modifier.fillMaxSize().background(colors.bgMain)) {
        RingTopBar(title, onBack)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            fields()
            state.error?.let { Text(stringResource(authErrorMessageRes(it)), color = colors.danger) }
            Button(onClick = onSubmit, enabled = !state.isSubmitting, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.common_confirm))
            }
        }
    }
}

/**
 * A single-line, full-width field whose keyboard type is chosen by the caller, such as email or
 * number.
 */
@Composable
internal fun AccountTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Only the display is masked. The value passed to onValueChange is the real text whether visible
 * is true or false.
 */
@Composable
internal fun AccountPasswordField(
    label: String,
    value: String,
    visible: Boolean,
    onValueChange: (String) -> Unit,
    onToggle: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = { IconButton(onClick = onToggle) { AccountPasswordFieldIconContent(visible)() } },
        modifier = Modifier.fillMaxWidth(),
    )
}
