/*
 * Persists one cloud session as an encrypted payload and mirrors it into two StateFlows: the
 * current session and an explicit-logout flag. A save validates the session, encodes it with the
 * codec, encrypts it and writes it to storage; a read runs the reverse and clears storage when
 * that fails. Every public operation holds sessionLock. The conditional variants call getSession
 * and saveSession or clearSession while already holding it, which works because JVM monitors are
 * reentrant. sessionState starts as null and is filled only by a save or a getSession call.
 */
package com.oblafen.ring.data.session

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 将完整的云端会话编码为单个加密载荷持久化。
 */
class SecureSessionStore internal constructor(
    private val storage: EncryptedSessionStorage,
    private val cipher: SessionCipher,
    private val codec: CloudSessionPayloadCodec = CloudSessionPayloadCodec(),
    private val logger: SessionStoreLogger = AndroidSessionStoreLogger
) : CloudSessionStore {

    constructor(context: Context) : this(
        storage = SharedPreferencesEncryptedSessionStorage(
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            )
        ),
        cipher = AndroidKeystoreSessionCipher()
    )

    private val sessionLock = Any()
    /**
     * Read from storage once here; after that, only a successful save or logout changes it.
     */
    private val _explicitlyLoggedOut = MutableStateFlow(storage.isExplicitlyLoggedOut())
    override val explicitlyLoggedOut: StateFlow<Boolean> = _explicitlyLoggedOut.asStateFlow()
    private val _sessionState = MutableStateFlow<CloudSession?>(null)
    override val sessionState: StateFlow<CloudSession?> = _sessionState.asStateFlow()

    /**
     * 保存指定会话。仅在新的加密载荷提交成功后，
     * 才通知当前进程中的会话观察者。
     */
    override fun saveSession(session: CloudSession): Boolean = synchronized(sessionLock) {
        if (!session.isStructurallyValid()) {
            logger.warning("Refusing to persist an incomplete cloud session")
            return@synchronized false
        }

        // Exceptions from encoding, encryption or the write are logged and turned into false, and
        // both flows stay unchanged.
        val persisted = runCatching {
            storage.replace(cipher.encrypt(codec.encode(session)))
        }.getOrElse {
            logger.error("Failed to persist cloud session", it)
            return@synchronized false
        }

        if (persisted) {
            // The logout flag is cleared only after the write succeeds, which keeps it in step
            // with storage.
            _explicitlyLoggedOut.value = false
            _sessionState.value = session
        }
        persisted
    }

    override fun saveSessionIfCurrent(
        expected: CloudSession,
        session: CloudSession
    ): Boolean = synchronized(sessionLock) {
        // Compares against a fresh decrypting read, which may itself clear a corrupt payload; a
        // mismatch returns false without writing.
        if (getSession() != expected) return@synchronized false
        saveSession(session)
    }

    /**
     * 读取并解密完整会话。解密或解码失败时会清理损坏载荷并返回 `null`。
     */
    override fun getSession(): CloudSession? = synchronized(sessionLock) {
        val encrypted = storage.read()

        if (encrypted != null) {
            return@synchronized (runCatching { codec.decode(cipher.decrypt(encrypted)) }
                .getOrElse {
                    logger.error("Failed to restore cloud session", it)
                    null
                }
                ?: run {
                    storage.clear()
                    logger.warning("Cleared invalid cloud session")
                    null
                })
                .also { _sessionState.value = it }
        }

        // No current payload exists, so any legacy-format keys are removed rather than migrated.
        if (storage.containsLegacySession()) {
            storage.clear()
            logger.info("Cleared unsupported legacy cloud session")
        }
        _sessionState.value = null
        null
    }

    override fun clearSessionForLogout(): Boolean = synchronized(sessionLock) {
        // The flows change only when the storage commit reports success.
        storage.clearForLogout().also {
            if (it) {
                _explicitlyLoggedOut.value = true
                _sessionState.value = null
            }
        }
    }

    override fun clearSession(): Boolean = synchronized(sessionLock) {
        storage.clear().also {
            if (it) {
                _sessionState.value = null
                logger.info("Cloud session cleared")
            }
        }
    }

    override fun clearSessionIfCurrent(expected: CloudSession): Boolean = synchronized(sessionLock) {
        if (getSession() != expected) return@synchronized false
        clearSession()
    }

    /**
     * 仅在完整会话可被当前设备密钥解密后返回 `true`。
     */
    fun hasSession(): Boolean = getSession() != null

    private companion object {
        const val PREFS_NAME = "cloud_session_prefs"
        const val TAG = "SecureSessionStore"
    }
}
