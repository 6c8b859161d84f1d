/*
 * Pure, stateless checks that turn a stored session, the local identity and the current client
 * user id into gate, registration and server-id outcomes. Both gateDecision and
 * registrationDecision trust a session only when sessionMatchesCurrentIdentity holds and at least
 * one token is still valid. The last two checks compare trimmed server user ids taken from
 * responses.
 */
package com.oblafen.ring.domain.auth

import com.oblafen.ring.domain.user.AccountType

object AuthIdentityPolicy {
    fun gateDecision(
        session: AuthSessionSnapshot?,
        localIdentity: AuthLocalIdentity,
        currentClientUserId: String
    ): AuthGateDecision {
        val persistedSession = session ?: return AuthGateDecision.SHOW_LOGIN
        if (!sessionMatchesCurrentIdentity(persistedSession, localIdentity, currentClientUserId)) {
            return AuthGateDecision.SHOW_LOGIN
        }
        // A matching session whose two tokens are both invalid still forces login; either token
        // alone is enough to enter.
        if (!persistedSession.hasValidAccessToken && !persistedSession.hasValidRefreshToken) {
            return AuthGateDecision.SHOW_LOGIN
        }
        return when (persistedSession.accountType) {
            AccountType.GUEST -> AuthGateDecision.ENTER_GUEST
            AccountType.REGISTERED -> AuthGateDecision.ENTER_REGISTERED
        }
    }

    fun registrationDecision(
        localIdentity: AuthLocalIdentity,
        session: AuthSessionSnapshot?,
        currentClientUserId: String
    ): RegistrationDecision {
        // A registered identity cannot register again, so this is a conflict before any session is
        // checked.
        if (localIdentity.accountType == AccountType.REGISTERED) {
            return RegistrationDecision.IDENTITY_CONFLICT
        }
        // A null, empty or whitespace-only server id leaves no guest to bind, so a fresh account
        // is registered.
        if (localIdentity.serverUserId.orEmpty().trim().isEmpty()) {
            return RegistrationDecision.REGISTER_NEW_ACCOUNT
        }
        val persistedSession = session ?: return RegistrationDecision.RESTORE_GUEST_THEN_BIND
        val canBindCurrentGuest = sessionMatchesCurrentIdentity(
            session = persistedSession,
            localIdentity = localIdentity,
            currentClientUserId = currentClientUserId
        ) && (persistedSession.hasValidAccessToken || persistedSession.hasValidRefreshToken)
        return if (canBindCurrentGuest) {
            RegistrationDecision.BIND_CURRENT_GUEST
        } else {
            RegistrationDecision.RESTORE_GUEST_THEN_BIND
        }
    }

    fun loginIdentityDecision(
        currentServerUserId: String?,
        responseServerUserId: String
    ): ServerIdentityDecision {
        val normalizedResponse = responseServerUserId.trim()
        if (normalizedResponse.isEmpty()) {
            return ServerIdentityDecision.IDENTITY_CONFLICT
        }
        val current = currentServerUserId.orEmpty().trim()
        // With no known id, any non-empty response is accepted; current " abc" and response "abc"
        // also match after trimming.
        return if (current.isEmpty() || current == normalizedResponse) {
            ServerIdentityDecision.ACCEPT
        } else {
            ServerIdentityDecision.IDENTITY_CONFLICT
        }
    }

    fun guestBindingIdentityDecision(
        expectedServerUserId: String,
        responseServerUserId: String
    ): ServerIdentityDecision {
        val expected = expectedServerUserId.trim()
        val response = responseServerUserId.trim()
        // Unlike login, an empty expected id is a conflict, so binding needs a known server id.
        return if (expected.isNotEmpty() && expected == response) {
            ServerIdentityDecision.ACCEPT
        } else {
            ServerIdentityDecision.IDENTITY_CONFLICT
        }
    }

    private fun sessionMatchesCurrentIdentity(
        session: AuthSessionSnapshot,
        localIdentity: AuthLocalIdentity,
        currentClientUserId: String
    ): Boolean {
        val currentServerUserId = localIdentity.serverUserId.orEmpty().trim()
        // Only the local server id is trimmed, so a stored session id with spaces never matches.
        return localIdentity.localUserId > 0L &&
            currentServerUserId.isNotEmpty() &&
            currentClientUserId.isNotBlank() &&
            session.localUserId == localIdentity.localUserId &&
            session.clientUserId == currentClientUserId &&
            session.serverUserId == currentServerUserId &&
            session.accountType == localIdentity.accountType
    }
}
