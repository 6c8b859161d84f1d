package com.oblafen.ring.data.cloud

/**
 * Overrides message as non-null, so every instance carries a message.
 */
data class CloudProfileException(
    override val message: String
) : Exception(message)
