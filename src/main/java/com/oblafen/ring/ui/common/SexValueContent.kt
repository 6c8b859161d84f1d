/*
 * Shows the label for the currently chosen sex, looked up in the picker options, and falls back to
 * the generic select placeholder string when that lookup returns null.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

internal class SexValueContent(
    private val pickerOptions: RingUserInfoPickerOptions,
    private val values: RingUserInfoFormValues,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val label = pickerOptions.sexOptions.labelFor(values.sex)
            ?: stringResource(R.string.user_info_select_placeholder)
        PickerValue(label)
    }
}
