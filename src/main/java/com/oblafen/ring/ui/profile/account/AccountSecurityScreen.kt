/*
 * Shows three account rows and two confirmation dialogs, each dialog driven by its own remembered
 * boolean. For guests, the email row is labelled as binding an email. The password row then opens
 * a bind-first dialog whose confirm goes to the email flow. The deletion row always opens a
 * confirmation dialog. Its confirm hands the RingApp instance, the dialog flag and the context to
 * AccountSecurityDeleteAction.
 */
package com.oblafen.ring.ui.profile.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * 账号与安全：绑定/修改邮箱、修改密码（访客先绑定邮箱）、注销账号。
 */
@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit,
    onChangeEmail: () -> Unit,
    onChangePassword: () -> Unit,
    isGuestMode: Boolean,
) {
    val colors = LocalRingColors.current
    val context = LocalContext.current
    // The cast requires the application object to be a RingApp. Otherwise it throws when the
    // screen is composed.
    val app = context.applicationContext as RingApp
    // True while the bind-first dialog is open. Only the password row sets it, and only in guest
    // mode.
    val bindFirst = remember { mutableStateOf(false) }
    // True while the deletion confirmation dialog is open.
    val confirmDeletion = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(colors.bgMain)) {
        RingTopBar(stringResource(R.string.profile_account_security), onBack)
        // The label changes with guest mode, but both labels call the same onChangeEmail callback.
        AccountSecurityRow(
            stringResource(if (isGuestMode) R.string.profile_menu_bind_email else R.string.account_change_email),
            colors.textPrimary,
            onChangeEmail,
        )
        // A guest has no password yet: binding an email sets the first one.
        AccountSecurityRow(
            stringResource(R.string.account_change_password),
            colors.textPrimary,
            if (isGuestMode) ({ bindFirst.value = true }) else onChangePassword,
        )
        // The destructive row uses the danger color and never deletes directly; it only opens the
        // confirmation.
        AccountSecurityRow(stringResource(R.string.settings_delete_data_title), colors.danger) {
            confirmDeletion.value = true
        }
    }

    // Confirming calls AccountSecurityChangeEmailAction with both onChangeEmail and the flag.
    // Cancel and outside taps use AccountSecurityDismissBindFirst.
    if (bindFirst.value) {
        AlertDialog(
            onDismissRequest = AccountSecurityDismissBindFirst(bindFirst),
            text = { Text(stringResource(R.string.account_bind_email_first)) },
            confirmButton = {
                TextButton(onClick = AccountSecurityChangeEmailAction(onChangeEmail, bindFirst)) {
                    Text(stringResource(R.string.profile_menu_bind_email))
                }
            },
            dismissButton = {
                TextButton(onClick = AccountSecurityDismissBindFirst(bindFirst)) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
        )
    }
    // Both cancel and an outside tap go through AccountSecurityDismissConfirmation, so they take
    // the same path.
    if (confirmDeletion.value) {
        AlertDialog(
            onDismissRequest = AccountSecurityDismissConfirmation(confirmDeletion),
            title = { Text(stringResource(R.string.settings_delete_data_title)) },
            text = { Text(stringResource(R.string.account_delete_confirm_message)) },
            confirmButton = {
                TextButton(onClick = AccountSecurityDeleteAction(app, confirmDeletion, context)) {
                    Text(stringResource(R.string.common_confirm), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = AccountSecurityDismissConfirmation(confirmDeletion)) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
        )
    }
}

/**
 * The text itself is the full-width click target, and a divider follows each row.
 */
@Composable
private fun AccountSecurityRow(title: String, color: Color, onClick: () -> Unit) {
    Text(
        text = title,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 16.dp),
    )
    RingDivider()
}
