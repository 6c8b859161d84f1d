package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import java.time.LocalDate

// Shows the selected date between the previous-day and next-day controls.
@Composable
private fun AiAnalysisDateSwitcher(
    dateText: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    canGoNext: Boolean,
) {
    val ring = LocalRingColors.current

    // LocalDate.parse accepts only ISO yyyy-MM-dd text; anything else gives null instead of
    // throwing. Keyed on dateText so parsing reruns only when the text changes.
    val selectedDate = remember(dateText) {
        runCatching { LocalDate.parse(dateText) }.getOrNull()
    }
    // When parsing failed, both side labels become empty but the controls still show and stay
    // clickable.
    val previousLabel = remember(selectedDate) { selectedDate?.minusDays(1)?.let(::formatMonthDay).orEmpty() }
    val nextLabel = remember(selectedDate) { selectedDate?.plusDays(1)?.let(::formatMonthDay).orEmpty() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Going back is never disabled; only the next-day control depends on canGoNext.
        DateSideControl(
            text = previousLabel,
            isNext = false,
            enabled = true,
            contentDescription = stringResource(id = R.string.health_previous_day),
            onClick = onPrev,
            modifier = Modifier.weight(1f),
        )

        // Weights 1 : 1.6 : 1 give the centre about 44% of the row (1.6 / 3.6).
        Column(
            modifier = Modifier.weight(1.6f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = dateText,
                color = ring.textPrimary,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        DateSideControl(
            text = nextLabel,
            isNext = true,
            enabled = canGoNext,
            contentDescription = stringResource(id = R.string.health_next_day),
            onClick = onNext,
            modifier = Modifier.weight(1f),
        )
    }
}
