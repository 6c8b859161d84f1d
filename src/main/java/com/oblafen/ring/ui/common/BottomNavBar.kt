/*
 * Draws the app's bottom tab bar from the fixed bottomNavItems list, highlighting the entry whose
 * route equals currentRoute and reporting each tap as that entry's route through onItemClick. A
 * rounded, clipped Column holds a zero-inset NavigationBar followed by a Spacer sized to the
 * system navigation bar inset, so the surface colour runs under the system bar while the tabs stay
 * above it. Selection swaps the icon drawable and the label colour, and the caller decides what a
 * tap does.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.localRingColors

/**
 * Order here is the left-to-right tab order, and each route is matched by exact string equality
 * against currentRoute, so a route that matches nothing leaves every tab unselected.
 */
val bottomNavItems = listOf(
    BottomNavItem("home", R.string.tab_home, R.drawable.ic_tab_home, R.drawable.ic_tab_home_active),
    BottomNavItem("health", R.string.tab_health, R.drawable.ic_tab_health, R.drawable.ic_tab_health_active),
    BottomNavItem("sport_tab", R.string.tab_sport, R.drawable.ic_tab_sport, R.drawable.ic_tab_sport_active),
    BottomNavItem("profile", R.string.tab_profile, R.drawable.ic_tab_profile, R.drawable.ic_tab_profile_active),
)

@Composable
fun BottomNavBar(
    currentRoute: String,
    onItemClick: (String) -> Unit
) {
    val rc = localRingColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(rc.surface1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Insets are zeroed so the bar keeps its fixed 72dp height, and the Spacer below supplies
        // the bottom inset instead.
        NavigationBar(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            containerColor = rc.surface1,
            contentColor = Color.White,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
        ) {
            bottomNavItems.forEach { item ->
                val selected = currentRoute == item.route
                // Resolved once and shared by the icon's contentDescription and the visible label.
                val btnLabel = stringResource(item.labelRes)
                // Keyed on onItemClick and item, this click lambda is reused across recompositions
                // and rebuilt only when either of them changes.
                val onNavClick = remember(onItemClick, item) { { onItemClick(item.route) } }
                // Tint is Unspecified so the drawable's own colours show, and the selected state
                // appears by swapping to iconResActive, while the transparent indicator removes
                // the highlight pill.
                NavigationBarItem(
                    selected = selected,
                    onClick = onNavClick,
                    icon = {
                        Icon(
                            painter = painterResource(if (selected) item.iconResActive else item.iconRes),
                            contentDescription = btnLabel,
                            modifier = Modifier.size(24.dp),
                            tint = Color.Unspecified,
                        )
                    },
                    label = {
                        Text(
                            text = btnLabel,
                            color = if (selected) rc.accent else rc.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = rc.accent,
                        selectedTextColor = rc.accent,
                        indicatorColor = Color.Transparent,
                        unselectedIconColor = rc.textTertiary,
                        unselectedTextColor = rc.textTertiary,
                    ),
                )
            }
        }
        // Grows to the system navigation bar's bottom inset, which is zero when there is none, so
        // the surface background continues under that bar.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsBottomHeight(WindowInsets.navigationBars)
        )
    }
}
