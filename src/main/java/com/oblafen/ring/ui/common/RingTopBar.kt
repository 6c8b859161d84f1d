/*
 * Draws a 48 dp-high top bar with a tinted back button, a title and caller-supplied actions, in
 * one of two layouts picked by titleAlign. The Center layout stacks its children in a Box: the
 * title is centered across the padded width, and the back button and actions are pinned to the
 * start and end edges on top of it. Every other alignment places them in sequence in a Row: back
 * button, an 8 dp gap, the title, a flexible spacer, then the actions. Back taps reach onBack only
 * when showBack is true.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * The tint default is read from LocalRingColors, so it follows the surrounding Ring theme unless a
 * caller passes a color. That one color is used for both the title text and the back icon.
 */
@Composable
fun RingTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    titleAlign: RingTopBarAlign = RingTopBarAlign.Center,
    showBack: Boolean = true,
    tint: Color = LocalRingColors.current.textPrimary,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    horizontalPadding: Dp = 22.dp,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Only RingTopBarAlign.Center takes the overlay path, and every other value falls through to
    // the Row layout.
    if (titleAlign == RingTopBarAlign.Center) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = horizontalPadding)
        ) {
            // Because the Box overlays its children, the title is centered on the full padded
            // width whatever the widths of the back button and actions.
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                color = tint,
                textAlign = TextAlign.Center,
                style = titleStyle,
            )

            // With showBack false the 32 dp box is still placed, but it has no click handler and
            // draws no icon.
            val backClickableModifier = if (showBack) Modifier.clickable { onBack() } else Modifier
            // The clip comes before the clickable, so the press indication is bounded by the pill
            // shape.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .align(Alignment.CenterStart)
                    .clip(RingRadius.pill)
                    .then(backClickableModifier),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (showBack) {
                    // The 18 dp icon sits at the start of the 32 dp touch box, which leaves a
                    // larger tap area than the glyph.
                    Image(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = stringResource(R.string.common_back),
                        modifier = Modifier.size(18.dp),
                        colorFilter = ColorFilter.tint(tint),
                    )
                }
            }

            // The actions are aligned to the end edge. Inside this Row they are laid out left to
            // right in the order the lambda emits them.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                actions()
            }
        }
    } else {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The box keeps its 32 dp even when hidden, so the title always starts 40 dp (32 + 8)
            // inside the horizontal padding.
            val backClickableModifier = if (showBack) Modifier.clickable { onBack() } else Modifier
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RingRadius.pill)
                    .then(backClickableModifier),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (showBack) {
                    Image(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = stringResource(R.string.common_back),
                        modifier = Modifier.size(18.dp),
                        colorFilter = ColorFilter.tint(tint),
                    )
                }
            }

            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                color = tint,
                style = titleStyle,
            )
            // Weighted children are measured after the unweighted ones, so this spacer takes only
            // the width left after the title and actions. That pushes the actions to the end edge.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                actions()
            }
        }
    }
}
