/*
 * Wraps the nickname field as a composable lambda, handing the form's current nickname, the
 * placeholder, a nullable max length and the change callback straight through to NicknameField
 * unchanged.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable

internal class NicknameFieldContent(
    private val values: RingUserInfoFormValues,
    private val nicknamePlaceholder: String,
    private val nicknameMaxLength: Int?,
    private val onNicknameChange: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NicknameField(
            values.nickname,
            nicknamePlaceholder,
            nicknameMaxLength,
            onNicknameChange,
        )
    }
}
