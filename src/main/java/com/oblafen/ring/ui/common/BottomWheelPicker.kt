/*
 * Shows bottom-sheet dialogs in which the user scrolls one or two wheels of labelled integer
 * options and confirms a value. Each wheel is a LazyColumn padded with blank rows at both ends, so
 * the first visible row index equals the option shown in the middle of a five-row window. The pure
 * centeredWheelPickerIndex maps laid-out rows back to an option index. While the user scrolls,
 * each wheel reports its centered option to the dialog's remembered state and snaps once a scroll
 * stops. On confirm, the dialog stops any scroll, waits one frame, snaps again and maps the
 * settled index back to an option value.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.math.abs

// Keep the winning item in the selection band by leaving two blank items on each side.
private const val WheelPickerEdgeItemCount = 2
/**
 * Height of one row and of the selection band; the band lines up with the middle row only if every
 * row uses this height.
 */
internal val WheelPickerItemHeight = 48.dp
/**
 * Five rows: two blank edge rows, the centered option, then two more. With an item height of 48.dp
 * this gives 240.dp, so the third visible row sits exactly at the viewport center.
 */
private val WheelPickerHeight = WheelPickerItemHeight * 5

@Composable
fun BottomWheelPickerDialog(
    options: List<WheelPickerOption>,
    selected: Int,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit
) {
    // A value not found in options is replaced by the first option's value, so the wheel always
    // opens on a real row when any exist.
    val resolvedSelectedValue = resolveWheelPickerSelectedValue(
        options = options,
        selectedValue = selected
    )
    val initialIndex = wheelPickerIndexForValue(options, resolvedSelectedValue)
    // Because of the two blank leading rows, making option i the first visible item puts option i
    // in the center row. rememberLazyListState uses this initial index only on first composition.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = initialIndex
    )
    val coroutineScope = rememberCoroutineScope()
    // Last centered option reported by the list. It is used as the fallback on confirm if no
    // layout is available to read.
    var selectedIndex by remember { mutableIntStateOf(initialIndex) }
    var isConfirming by remember { mutableStateOf(false) }

    // Re-syncs the remembered index and scroll position when options or the resolved start index
    // change after first composition, which rememberLazyListState alone would ignore.
    LaunchedEffect(options, initialIndex) {
        selectedIndex = initialIndex
        listState.scrollToItem(initialIndex)
    }

    PickerShell(
        onDismiss = onDismiss,
        onConfirm = {
            if (!isConfirming) {
                // Stays true for the life of this dialog, so repeated taps settle and call
                // onSelect at most once.
                isConfirming = true
                // Runs in the composition's scope, so the launch is cancelled and onSelect is
                // skipped if the dialog leaves composition before settling finishes.
                coroutineScope.launch {
                    // Stops any fling and snaps first, so the value reported is the row the user
                    // sees centered, not one mid-animation.
                    val settledIndex = settleAndResolveWheelPickerIndex(
                        listState = listState,
                        optionCount = options.size,
                        fallbackIndex = selectedIndex
                    )
                    // Maps the settled index back to a value; with no options it returns the
                    // resolved input value unchanged.
                    onSelect(wheelPickerValueForIndex(options, settledIndex, resolvedSelectedValue))
                }
            }
        }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelPickerHeight),
            contentAlignment = Alignment.Center
        ) {
            SelectionBand()
            WheelPickerList(
                options = options,
                listState = listState,
                fallbackIndex = initialIndex,
                onSelectedIndexChanged = { selectedIndex = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
            )
        }
    }
}

@Composable
fun BottomDualWheelPickerDialog(
    leftTitle: String,
    rightTitle: String,
    leftOptions: List<WheelPickerOption>,
    rightOptions: List<WheelPickerOption>,
    leftSelectedValue: Int,
    rightSelectedValue: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int) -> Unit
) {
    // Each wheel is resolved independently, so an invalid value on one side falls back to that
    // side's first option without affecting the other side.
    val resolvedLeftValue = resolveWheelPickerSelectedValue(
        options = leftOptions,
        selectedValue = leftSelectedValue
    )
    val resolvedRightValue = resolveWheelPickerSelectedValue(
        options = rightOptions,
        selectedValue = rightSelectedValue
    )
    val leftInitialIndex = wheelPickerIndexForValue(leftOptions, resolvedLeftValue)
    val rightInitialIndex = wheelPickerIndexForValue(rightOptions, resolvedRightValue)
    val leftListState = rememberLazyListState(
        initialFirstVisibleItemIndex = leftInitialIndex
    )
    val rightListState = rememberLazyListState(
        initialFirstVisibleItemIndex = rightInitialIndex
    )
    val coroutineScope = rememberCoroutineScope()
    var leftSelectedIndex by remember { mutableIntStateOf(leftInitialIndex) }
    var rightSelectedIndex by remember { mutableIntStateOf(rightInitialIndex) }
    var isConfirming by remember { mutableStateOf(false) }

    // Separate effects keep a change in one wheel's options from rescrolling the other wheel.
    LaunchedEffect(leftOptions, leftInitialIndex) {
        leftSelectedIndex = leftInitialIndex
        leftListState.scrollToItem(leftInitialIndex)
    }
    LaunchedEffect(rightOptions, rightInitialIndex) {
        rightSelectedIndex = rightInitialIndex
        rightListState.scrollToItem(rightInitialIndex)
    }

    PickerShell(
        onDismiss = onDismiss,
        onConfirm = {
            if (!isConfirming) {
                // One guard covers both wheels, so the pair is confirmed together at most once per
                // dialog.
                isConfirming = true
                coroutineScope.launch {
                    // The two wheels settle one after the other in the same coroutine, and
                    // onConfirm receives both values only after the right wheel has also settled.
                    val leftIndex = settleAndResolveWheelPickerIndex(
                        listState = leftListState,
                        optionCount = leftOptions.size,
                        fallbackIndex = leftSelectedIndex
                    )
                    val rightIndex = settleAndResolveWheelPickerIndex(
                        listState = rightListState,
                        optionCount = rightOptions.size,
                        fallbackIndex = rightSelectedIndex
                    )
                    onConfirm(
                        wheelPickerValueForIndex(leftOptions, leftIndex, resolvedLeftValue),
                        wheelPickerValueForIndex(rightOptions, rightIndex, resolvedRightValue)
                    )
                }
            }
        }
    ) {
        // 270.dp leaves room for each column's title above its 240.dp wheel.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(270.dp)
                .padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TitledWheelPicker(
                title = leftTitle,
                options = leftOptions,
                listState = leftListState,
                fallbackIndex = leftInitialIndex,
                onSelectedIndexChanged = { leftSelectedIndex = it },
                modifier = Modifier.weight(1f)
            )
            TitledWheelPicker(
                title = rightTitle,
                options = rightOptions,
                listState = rightListState,
                fallbackIndex = rightInitialIndex,
                onSelectedIndexChanged = { rightSelectedIndex = it },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Hosts the content in a full-screen dialog with its own dimmed backdrop and a white sheet pinned
 * to the bottom. The sheet has Cancel and Confirm actions; Cancel calls onDismiss directly.
 */
@Composable
private fun PickerShell(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit
) {
    val colors = LocalRingColors.current
    // Outside taps do not dismiss, so only Cancel, Confirm and the dialog's default back-press
    // handling close it. Turning off the platform width lets the Box below fill the window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn before the sheet, so it sits behind it as a 50% black scrim over the whole
            // window.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.50f))
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(Color.White)
                    .padding(bottom = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 34.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.common_cancel),
                        modifier = Modifier.clickable { onDismiss() },
                        color = colors.accent,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // This only invokes the callback; the callers guard against repeated taps and
                    // decide when to close.
                    Text(
                        text = stringResource(R.string.common_confirm),
                        modifier = Modifier.clickable { onConfirm() },
                        color = colors.accent,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                content()
            }
        }
    }
}

/**
 * Puts a title above a 130.dp-wide wheel and fills the column's weighted share of the row.
 */
@Composable
private fun TitledWheelPicker(
    title: String,
    options: List<WheelPickerOption>,
    listState: LazyListState,
    fallbackIndex: Int,
    onSelectedIndexChanged: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = Color.Black,
            style = MaterialTheme.typography.titleLarge
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelPickerHeight),
            contentAlignment = Alignment.Center
        ) {
            SelectionBand()
            WheelPickerList(
                options = options,
                listState = listState,
                fallbackIndex = fallbackIndex,
                onSelectedIndexChanged = onSelectedIndexChanged,
                modifier = Modifier.width(130.dp)
            )
        }
    }
}

/**
 * Faint rounded strip one row tall. It is drawn before the list in a center-aligned Box, so it
 * sits behind the middle row.
 */
@Composable
private fun SelectionBand() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(WheelPickerItemHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.025f))
    )
}

/**
 * Draws one wheel and reports its centered option through onSelectedIndexChanged. Reports happen
 * live while scrolling, again after each scroll comes to rest, and immediately on a tap. The
 * centered row's label is drawn black and the rest grey.
 */
@Composable
private fun WheelPickerList(
    options: List<WheelPickerOption>,
    listState: LazyListState,
    fallbackIndex: Int,
    onSelectedIndexChanged: (Int) -> Unit,
    modifier: Modifier = Modifier.width(180.dp)
) {
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the state, count and fallback so the derived value is rebuilt if any of them
    // change. It recomputes only when the centered index actually changes, not on every scroll
    // pixel.
    val selectedIndex by remember(listState, options.size, fallbackIndex) {
        derivedStateOf {
            listState.centeredWheelPickerIndex(options.size) ?: fallbackIndex
        }
    }
    LaunchedEffect(listState, options.size) {
        // Emits the centered option on every layout change. Nulls occur before layout or with no
        // options and are dropped, and repeats are skipped, so callers hear each new option once.
        snapshotFlow { listState.centeredWheelPickerIndex(options.size) }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { onSelectedIndexChanged(it) }
    }
    LaunchedEffect(options, listState) {
        // Snap to the centered item whenever a scroll comes to rest.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .filter { !it }
            .collectLatest {
                // collectLatest cancels a settle still in progress if the user starts scrolling
                // again before it finishes. The first visible index is the fallback because it
                // equals the centered option index.
                settleAndResolveWheelPickerIndex(
                    listState = listState,
                    optionCount = options.size,
                    fallbackIndex = listState.firstVisibleItemIndex
                ).let(onSelectedIndexChanged)
            }
    }

    // Shows a placeholder instead of the list. The effects above still run, but they report
    // nothing because the centered index is null and settling returns its fallback at once.
    if (options.isEmpty()) {
        Box(
            modifier = modifier.height(WheelPickerHeight),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "--",
                color = Color(0xFF9A9A9A),
                style = MaterialTheme.typography.displaySmall,
                textAlign = TextAlign.Center
            )
        }
        return
    }

    LazyColumn(
        modifier = modifier.height(WheelPickerHeight),
        state = listState,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Adds two blank rows before and after the options, so the first and last options can
        // still reach the center. For three options, rows 0 to 6 map to option indices -2 through
        // 4, and only 0 to 2 are real.
        items(options.size + WheelPickerEdgeItemCount * 2) { index ->
            val optionIndex = index - WheelPickerEdgeItemCount
            val option = options.getOrNull(optionIndex)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(WheelPickerItemHeight)
                    .clickable(enabled = option != null) {
                        // Reports the tapped option immediately rather than waiting for the scroll
                        // animation to finish.
                        onSelectedIndexChanged(optionIndex)
                        coroutineScope.launch {
                            // Scrolling the option's own index to the top centers it, because of
                            // the two leading blank rows.
                            listState.animateScrollToItem(optionIndex)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                if (option != null) {
                    Text(
                        text = option.label,
                        color = if (optionIndex == selectedIndex) Color.Black else Color(0xFF9A9A9A),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * For example, with values 5, 10 and 15, a selected 7 becomes 5 and a selected 10 stays 10. With
 * no options, the input value is returned as is.
 */
internal fun resolveWheelPickerSelectedValue(
    options: List<WheelPickerOption>,
    selectedValue: Int
): Int = if (options.any { it.value == selectedValue }) {
    selectedValue
} else {
    options.firstOrNull()?.value ?: selectedValue
}

/**
 * The same as the option index, because the blank leading rows make first visible index i center
 * option i.
 */
internal fun wheelPickerFirstVisibleIndexForValue(
    options: List<WheelPickerOption>,
    selectedValue: Int
): Int = wheelPickerIndexForValue(options, selectedValue)

internal fun wheelPickerIndexForValue(
    options: List<WheelPickerOption>,
    selectedValue: Int
): Int {
    val resolvedValue = resolveWheelPickerSelectedValue(
        options = options,
        selectedValue = selectedValue
    )
    // indexOfFirst returns -1 only for an empty list, and that is clamped to 0. With duplicate
    // values, the first match wins.
    return options.indexOfFirst { it.value == resolvedValue }.coerceAtLeast(0)
}

internal fun wheelPickerValueForIndex(
    options: List<WheelPickerOption>,
    index: Int,
    fallbackValue: Int
): Int {
    if (options.isEmpty()) return fallbackValue
    // Out-of-range indices are clamped: for three options, an index of 7 yields the last option's
    // value and -1 yields the first.
    val safeIndex = index.coerceIn(0, options.lastIndex)
    return options[safeIndex].value
}

/**
 * Picks the visible row whose midpoint is nearest the viewport center, then converts its list
 * index to an option index.
 */
internal fun centeredWheelPickerIndex(
    items: List<WheelPickerVisibleItem>,
    viewportStartOffset: Int,
    viewportEndOffset: Int,
    optionCount: Int
): Int? {
    if (items.isEmpty() || optionCount <= 0) return null
    // For example, a 720px viewport starting at 0 has its center at 360. With 144px rows and row 3
    // at offset 0, row 5 has offset 288, so its midpoint is 288 + 72 = 360 and it wins with
    // distance 0.
    val viewportCenter = viewportStartOffset + (viewportEndOffset - viewportStartOffset) / 2
    val closest = items.minByOrNull { item ->
        abs((item.offset + item.size / 2) - viewportCenter)
    } ?: return null
    // Subtracting the edge count turns row 5 in that example into option 3. If a blank row is
    // closest, the index is clamped: row 1 gives -1, which becomes 0.
    return (closest.index - WheelPickerEdgeItemCount).coerceIn(0, optionCount - 1)
}

/**
 * Stops any fling, reads which option is centered and snaps to it exactly, returning that index.
 */
internal suspend fun settleAndResolveWheelPickerIndex(
    listState: LazyListState,
    optionCount: Int,
    fallbackIndex: Int
): Int {
    if (optionCount <= 0) return fallbackIndex
    // Cancels an in-flight fling so the layout stops moving before it is read.
    listState.stopScroll()
    // Waits one frame so layoutInfo reflects the stopped position before the centered row is
    // measured.
    withFrameNanos { }
    val centeredIndex = listState.centeredWheelPickerIndex(optionCount) ?: fallbackIndex
    // Aligns the chosen option precisely to the center, removing any partial-row offset left by
    // the scroll.
    listState.scrollToItem(centeredIndex)
    return centeredIndex
}

/**
 * Adapts the list's current layout into the plain item model, so the centering arithmetic above
 * can be computed without a LazyListState.
 */
internal fun LazyListState.centeredWheelPickerIndex(optionCount: Int): Int? {
    val layout = layoutInfo
    val visibleItems = layout.visibleItemsInfo.map { item ->
        WheelPickerVisibleItem(
            index = item.index,
            offset = item.offset,
            size = item.size
        )
    }
    return centeredWheelPickerIndex(
        items = visibleItems,
        viewportStartOffset = layout.viewportStartOffset,
        viewportEndOffset = layout.viewportEndOffset,
        optionCount = optionCount
    )
}
