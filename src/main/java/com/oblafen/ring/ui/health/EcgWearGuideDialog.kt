/*
 * Shows the pre-measurement wearing guide as an AlertDialog whose hand choice and don't-show-again
 * flag live in two states local to the dialog. The hand chips and the checkbox row write those
 * states through small handler objects, and the canvas redraws the sketch for the chosen hand. The
 * confirm button's handler is built from onConfirm and the flag state, while the cancel button and
 * dismissing the dialog both call onDismiss.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.sport.TypeFilterChip
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

/**
 * 心电测量前的佩戴引导：选择左右手看对应的佩戴示意图，可勾选「不再显示」。
 * [onConfirm] receives the "don't show again" choice.
 */
@Composable
internal fun EcgWearGuideDialog(onConfirm: (Boolean) -> Unit, onDismiss: () -> Unit = EcgWearGuideDismiss) {
    val colors = LocalRingColors.current
    // Both states are remembered, so they survive recomposition but start again at the left hand
    // and unchecked each time the dialog enters composition.
    val hand = remember { mutableStateOf(EcgGuideHand.LEFT) }
    val dontShowAgain = remember { mutableStateOf(false) }
    // One setter serves both chips; a chip shows as selected when the state holds its hand.
    val selectHand: (EcgGuideHand) -> Unit = { hand.value = it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ecg_wear_guide_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TypeFilterChip(stringResource(R.string.health_settings_wrist_left), hand.value == EcgGuideHand.LEFT, EcgLeftHandSelect(selectHand))
                    TypeFilterChip(stringResource(R.string.health_settings_wrist_right), hand.value == EcgGuideHand.RIGHT, EcgRightHandSelect(selectHand))
                }
                // The sketch shows the left hand; the right hand's is its mirror image.
                Canvas(Modifier.fillMaxWidth().height(160.dp).background(Color.White, RingRadius.lg)) {
                    // DrawScope.scale pivots on the canvas centre by default, so the −1 x-scale
                    // flips the sketch within the same bounds rather than off the left edge.
                    scale(if (hand.value == EcgGuideHand.RIGHT) -1f else 1f, 1f, block = EcgWearingSketchDraw)
                }
                Text(stringResource(R.string.ecg_wear_guide_text))
                // The whole row, box and label together, toggles the flag by passing the negation
                // of its current value.
                Row(
                    Modifier.clickable { EcgDontShowAgainUpdater(dontShowAgain)(!dontShowAgain.value) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fill and the border share one shape so their corners line up; the
                    // checkmark is drawn only while the flag is set.
                    val box = RoundedCornerShape(4.dp)
                    Canvas(
                        Modifier.size(20.dp).background(if (dontShowAgain.value) colors.accent else Color.Transparent, box)
                            .border(1.dp, colors.accent, box),
                    ) { if (dontShowAgain.value) EcgDontShowAgainCheckmark() }
                    Text(stringResource(R.string.ecg_wear_guide_dont_show_again))
                }
            }
        },
        confirmButton = { TextButton(onClick = EcgWearGuideConfirm(onConfirm, dontShowAgain)) { Text(stringResource(R.string.common_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}
