/*
 * Renders an onboarding screen that walks the user through three numbered steps before binding
 * starts, with a skip control at the top and a start button at the bottom. BindingGuideScreen
 * stacks a top bar, a weighted middle section and a bottom bar in one column, and calls
 * GuideStepItem once per step. The screen keeps no state of its own. Both exits leave through the
 * onSkip and onStartBinding callbacks, so the caller decides where navigation goes. All colors
 * come from the LocalRingColors composition local, which must be provided above this screen.
 */
package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.LocalRingColors

/**
 * Stateless entry point. Tapping the skip box runs onSkip after a log line, tapping the start
 * button runs onStartBinding directly, and nothing else triggers either callback.
 */
@Composable
fun BindingGuideScreen(
    onSkip: () -> Unit,
    onStartBinding: () -> Unit
) {
    // Reads the color scheme once per composition, and every child in this function uses it for
    // backgrounds and text.
    val scheme = LocalRingColors.current
    // Only the middle column has weight(1f), so it takes whatever height the top and bottom bars
    // leave. This keeps the start button pinned above the navigation bar on any screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgDeep)
    ) {
        // Top bar with skip
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 22.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 返回按钮 - 预留空间
            Spacer(modifier = Modifier.width(32.dp))
            
            // 标题居中
            Text(
                text = stringResource(R.string.onboarding_binding_title),
                modifier = Modifier.weight(1f),
                color = scheme.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            
            // The fixed 48dp height sets the row's height, because the spacer and title are
            // shorter. The clip comes before background and clickable, so both the fill and the
            // ripple stay inside the rounded shape.
            Box(
                modifier = Modifier
                    .size(width = 80.dp, height = 48.dp)
                    .clip(RingRadius.sm)
                    .background(scheme.accentSoft)
                    .clickable {
                        // Only the skip path writes a log entry. The start button passes its
                        // callback straight through without logging.
                        AppLogger.d("Onboarding", "BindingGuide skip clicked")
                        // Called on every tap with no debounce, so a fast double tap can invoke
                        // onSkip twice.
                        onSkip()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.common_skip),
                    color = scheme.accent,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        
        // Main Content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 22.dp, vertical = 24.dp)
        ) {
            // Header
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The headline and subtitle are centered by the parent column's
                // horizontalAlignment. Only the subtitle also sets TextAlign.Center, so it stays
                // centered when it wraps onto several lines.
                Text(
                    text = stringResource(R.string.onboarding_binding_headline),
                    color = scheme.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.onboarding_binding_subtitle),
                    color = scheme.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            
            // The 32dp gap sets the header apart from the steps, while the steps themselves are
            // spaced 20dp apart below.
            Spacer(modifier = Modifier.height(32.dp))
            
            // Guide steps
            GuideStepItem(
                number = "1",
                title = stringResource(R.string.onboarding_binding_step_wear_title),
                description = stringResource(R.string.onboarding_binding_step_wear_desc)
            )
            
            Spacer(modifier = Modifier.height(20.dp))
            
            // Step numbers are passed as literal strings and shown as-is inside the circle. They
            // are not derived from position, so reordering the calls needs the numbers changed by
            // hand.
            GuideStepItem(
                number = "2",
                title = stringResource(R.string.onboarding_binding_step_near_title),
                description = stringResource(R.string.onboarding_binding_step_near_desc)
            )
            
            Spacer(modifier = Modifier.height(20.dp))
            
            GuideStepItem(
                number = "3",
                title = stringResource(R.string.onboarding_binding_step_finish_title),
                description = stringResource(R.string.onboarding_binding_step_finish_desc)
            )
        }
        
        // Bottom Bar with start button
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The button's contentColor is bgDeep, so the Icon and Text inside take that color
            // from the content color local, because neither sets its own color. This gives dark
            // content on the accent fill.
            Button(
                onClick = onStartBinding,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RingRadius.lg,
                colors = ButtonDefaults.buttonColors(
                    containerColor = scheme.accent,
                    contentColor = scheme.bgDeep
                ),
                content = {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "开始搜索设备",
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                }
            )
            
            // Separates the button from the footer text, which sits in the same
            // navigation-bar-padded column and so also stays above the system bar.
            Spacer(modifier = Modifier.height(12.dp))
            
            Text(
                text = stringResource(R.string.onboarding_binding_footer),
                color = scheme.textTertiary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Draws one step as a row with a 48dp accent circle holding the number, then the title over the
 * description. The call sites supply all three strings.
 */
@Composable
private fun GuideStepItem(
    number: String,
    title: String,
    description: String
) {
    // Reads the same composition local as the parent, so steps follow whatever scheme is provided
    // without needing it as a parameter.
    val scheme = LocalRingColors.current
    
    // CenterVertically aligns the circle with the middle of the title-plus-description column.
    // When the description wraps onto more lines, the circle stays centered instead of sticking to
    // the top.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Step number circle
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(scheme.accentSoft),
            contentAlignment = Alignment.Center
        ) {
            // The number uses titleLarge inside a 48dp circle. A longer label such as "10" would
            // still be centered but could crowd the edge.
            Text(
                text = number,
                color = scheme.accent,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        
        // A 16dp gap, so text starts 64dp from the row edge: the 48dp circle plus this spacer.
        Spacer(modifier = Modifier.width(16.dp))
        
        // Step content
        Column {
            Text(
                text = title,
                color = scheme.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The description uses the tertiary color and a smaller label style, so it reads as
            // secondary to the title above it.
            Text(
                text = description,
                color = scheme.textTertiary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
