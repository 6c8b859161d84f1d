/*
 * Declares encryption of a plaintext string into an EncryptedSessionPayload and back.
 */
package com.oblafen.ring.data.session

/**
 * 会话载荷加密能力的抽象。
 */
internal interface SessionCipher {
    fun encrypt(plaintext: String): EncryptedSessionPayload

    fun decrypt(payload: EncryptedSessionPayload): String
}
