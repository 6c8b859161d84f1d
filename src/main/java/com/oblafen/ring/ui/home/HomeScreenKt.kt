package com.oblafen.ring.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

// Brand header: the brand name text, a tappable ring icon, and a small status dot
// shown when a device record exists.
@Composable
private fun BrandHeader(
    brandName: String,
    isConnected: Boolean,
    hasDeviceRecord: Boolean,
    onDeviceClick: () -> Unit,
) {
    val scheme = LocalRingColors.current
    Box(modifier = Modifier.fillMaxWidth()) {
        // This empty spacer keeps the header at least 40dp tall, since a Box takes the size of its
        // largest child.
        Spacer(modifier = Modifier.size(40.dp).align(Alignment.CenterStart))
        // The 48dp padding on both sides keeps the centred name clear of the 36dp icon at the end,
        // so a long name ellipsizes on one line instead of running under it.
        Text(
            text = brandName,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
            color = scheme.accent,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(
                letterSpacing = 0.12.em,
            ),
        )
        Box(
            modifier = Modifier
                .size(36.dp)
                .align(Alignment.CenterEnd)
                .clickable { onDeviceClick() },
        ) {
            Image(
                painter = painterResource(R.drawable.ic_ring),
                contentDescription = stringResource(R.string.home_ring_content_description),
                modifier = Modifier.fillMaxSize(),
            )
            // Without a device record, isConnected alone shows no dot.
            if (hasDeviceRecord) {
                // The dot is clipped before the fill so the colour stays pill-shaped, and the
                // bgMain border sets it off from the icon.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .align(Alignment.TopEnd)
                        .clip(RingRadius.pill)
                        .background(if (isConnected) scheme.success else scheme.textTertiary)
                        .border(1.dp, scheme.bgMain, RingRadius.pill),
                )
            }
        }
    }
}
