/*
 * Session store contract: a synchronous getter plus StateFlows for the current session and for the
 * explicit-logout flag. Save and clear operations report success as a Boolean, and compare-and-set
 * variants act only if the current session still equals an expected one.
 */
package com.oblafen.ring.data.session

import kotlinx.coroutines.flow.StateFlow

interface CloudSessionStore {
    fun getSession(): CloudSession?
    val sessionState: StateFlow<CloudSession?>
    val explicitlyLoggedOut: StateFlow<Boolean>
    fun saveSession(session: CloudSession): Boolean
    /** 仅当当前会话仍等于 [expected] 时写入。 */
    fun saveSessionIfCurrent(expected: CloudSession, session: CloudSession): Boolean
    fun clearSession(): Boolean
    fun clearSessionForLogout(): Boolean
    /** 仅当当前会话仍等于 [expected] 时清除。 */
    fun clearSessionIfCurrent(expected: CloudSession): Boolean
}

val CloudSessionStore.session: CloudSession? get() = getSession()
