/*
 * Draws the home screen's discovery card: a fixed label, a localized title and message beside a
 * ring image, and, only when the caller asks, a full-width pill button that invokes the caller's
 * callback. Every color comes from LocalRingColors, so the card follows whatever ring palette is
 * provided above it.
 */
package com.oblafen.ring.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * When showsConnectAction is false the button is not composed at all, so onConnect can never fire.
 */
@Composable
fun HomeDailyDiscoveryCard(
    showsConnectAction: Boolean,
    onConnect: () -> Unit
) {
    // Reading the composition local ties this card to the nearest provider, and it recomposes when
    // that palette changes.
    val scheme = LocalRingColors.current

    // Background and border use the same 8dp rounded shape so their edges line up. The padding
    // comes after the border, so content sits 22dp inside it. The 240dp height is a floor, and
    // longer text grows the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 240.dp)
            .background(scheme.surface2, RoundedCornerShape(8.dp))
            .border(1.dp, scheme.dividerThin, RoundedCornerShape(8.dp))
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This label is a literal rather than a string resource, so it reads the same in every
        // locale.
        Text(
            text = "HABENRING",
            color = scheme.accent,
            fontSize = 12.sp,
            letterSpacing = 3.sp
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the text column all the width left after the 108dp image and the
            // 12dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(id = R.string.home_discovery_title),
                    color = scheme.textPrimary,
                    fontSize = 20.sp
                )
                Text(
                    text = stringResource(id = R.string.home_discovery_message),
                    color = scheme.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 22.sp
                )
            }

            // A null contentDescription makes accessibility services skip the image. The 6% accent
            // circle fills the full 108dp, and the 12dp padding applied after it leaves 108 − 2×12
            // = 84dp for the drawable.
            Image(
                painter = painterResource(id = R.drawable.ic_ring),
                contentDescription = null,
                modifier = Modifier
                    .size(108.dp)
                    .background(scheme.accent.copy(alpha = 0.06f), CircleShape)
                    .padding(12.dp)
            )
        }

        if (showsConnectAction) {
            // Clickable comes before padding, so the whole pill, padding included, takes taps.
            // CircleShape on a wide box yields fully rounded ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(scheme.accent, CircleShape)
                    .clickable(onClick = onConnect)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The arrow is appended outside the resource, and bgMain text contrasts with the
                // accent fill.
                Text(
                    text = "${stringResource(id = R.string.home_discovery_connect)} →",
                    color = scheme.bgMain,
                    fontSize = 14.sp
                )
            }
        }
    }
}
