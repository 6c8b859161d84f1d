/*
 * Ciphertext and initialization vector, both needed to decrypt a stored session.
 */
package com.oblafen.ring.data.session

data class EncryptedSessionPayload(
    val ciphertext: String,
    val initializationVector: String
)
