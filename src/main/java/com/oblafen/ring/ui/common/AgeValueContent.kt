/*
 * Renders the form's age as picker value text by filling it into the age format string resource
 * each time it composes.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

internal class AgeValueContent(
    private val values: RingUserInfoFormValues,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PickerValue(stringResource(R.string.user_info_age_format, values.age))
    }
}
