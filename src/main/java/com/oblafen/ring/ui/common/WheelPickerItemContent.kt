/*
 * Draws one row of a wheel picker inside a lazy list. Entries outside the options become empty
 * rows of the same height, and option entries show a single-line centred label. The row reads the
 * selected index from Compose state and styles the selected option larger in the theme accent
 * colour. A tap reports the new index first and then scrolls the shared list state in the given
 * coroutine scope.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.LocalRingColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WheelPickerItemContent(
    private val options: List<WheelPickerOption>,
    private val selectedIndex: State<Int>,
    private val onSelectedIndexChanged: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        lazyItemScope: LazyItemScope,
        pageIndex: Int
    ) {
        // The first two list entries are blank spacers around the options
        val optionIndex = pageIndex - 2
        // The index can fall outside the options on either side. For example, page 1 gives -1 and
        // becomes a spacer, while page 5 gives option 3.
        val option = options.getOrNull(optionIndex) ?: run {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WheelPickerItemHeight)
            )
            // Returns from invoke, so a spacer row never reaches the label code below.
            return
        }
        // Reading State here recomposes the row whenever the selection changes.
        val isSelected = optionIndex == selectedIndex.value
        val ringColors = LocalRingColors.current
        val textColor = if (isSelected) ringColors.accent else Color(0xFF9A9A9A)
        val fontSize = if (isSelected) 24.sp else 18.sp
        val fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelPickerItemHeight)
                .clickable {
                    onSelectedIndexChanged(optionIndex)
                    // Brings list entry optionIndex to the top, so the chosen option, two entries
                    // later, sits below it.
                    scope.launch { listState.animateScrollToItem(optionIndex) }
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = option.label,
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
