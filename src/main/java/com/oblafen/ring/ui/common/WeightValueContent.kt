/*
 * Renders an already formatted weight as picker value text, passing its value text and unit text
 * as the two arguments of the shared measurement format resource, which decides how they are
 * joined.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R
import com.oblafen.ring.core.common.FormattedUnitValue

internal class WeightValueContent(
    private val displayedWeight: FormattedUnitValue,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PickerValue(
            stringResource(
                R.string.measure_value_with_unit,
                displayedWeight.valueText,
                displayedWeight.unitText,
            )
        )
    }
}
