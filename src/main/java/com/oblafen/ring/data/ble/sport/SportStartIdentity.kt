/*
 * Yields a start identity only with a context, a connected ring and a non-blank device id;
 * otherwise null.
 */
package com.oblafen.ring.data.ble.sport

internal fun resolveSportStartIdentity(context: SportSessionOrchestratorContext?): SportControllerIdentity? = when {
    context == null -> null
    !context.bleConnected -> null
    context.deviceId.isBlank() -> null
    else -> SportControllerIdentity(userId = context.userId, deviceId = context.deviceId)
}
