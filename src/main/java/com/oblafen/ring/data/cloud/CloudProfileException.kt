package com.oblafen.ring.data.cloud

/**
 * Overrides message as non-null, so every instance carries a message; code is the server's
 * business code when the server refused the call.
 */
data class CloudProfileException(
    override val message: String,
    val code: String = "",
) : Exception(message)
