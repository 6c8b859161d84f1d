/*
 * Picks the health action pill's label; connection is checked before capability loading, so a
 * disconnected device always shows not connected.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.R

fun capabilityPillRes(
    capabilityLoaded: Boolean,
    supported: Boolean,
    isConnected: Boolean
): Int = when {
    !isConnected -> R.string.profile_device_status_not_connected
    !capabilityLoaded -> R.string.health_action_checking
    supported -> R.string.health_action_measure
    else -> R.string.health_action_unsupported
}
