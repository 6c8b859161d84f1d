/*
 * Carries a user-facing message, a failure category and an optional server code for authorization
 * failures.
 */
package com.oblafen.ring.data.cloud

data class DeviceAuthorizationException(
    override val message: String,
    val reason: DeviceAuthorizationFailureReason,
    val serverCode: String? = null
) : Exception(message)
