/*
 * Picks a reconnect device id: the user's non-blank manual target first, then a non-blank SDK
 * device that user owns, else the saved one.
 */
package com.oblafen.ring.data.ble

internal fun resolveOwnedReconnectTarget(
    userId: Long,
    sdkDeviceId: String?,
    sdkDeviceOwnerId: Long?,
    savedTarget: String?,
    manualTarget: Pair<Long, String>? = null,
): String? {
    val ownedManualTarget = manualTarget
        ?.takeIf { it.first == userId && it.second.isNotBlank() }
        ?.second
    if (ownedManualTarget != null) {
        return ownedManualTarget
    }
    return sdkDeviceId
        ?.takeIf { it.isNotBlank() && sdkDeviceOwnerId == userId }
        ?: savedTarget?.takeIf { it.isNotBlank() }
}
