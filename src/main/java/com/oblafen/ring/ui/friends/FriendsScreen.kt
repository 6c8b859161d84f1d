/*
 * Shows a static friends page with a fixed title and an empty-state message, centred on the theme
 * background; no data or state feeds it.
 */
package com.oblafen.ring.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary

@Composable
fun FriendsScreen() {
    // Padding is applied after background, so the background fills the whole screen while the 22dp
    // horizontal inset only narrows the area for the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        // The Column centres its texts horizontally, and the Box centres the Column as a whole in
        // both directions.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "亲友",
                color = textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A fixed 12dp gap separates the title from the empty-state message below it.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "暂无亲友数据",
                color = textSecondary,
                fontSize = 14.sp
            )
        }
    }
}
