/*
 * Two completion signals for account security: email done, password done.
 */
package com.oblafen.ring.ui.profile.account

internal sealed interface AccountSecurityEvent {
    data object EmailCompleted : AccountSecurityEvent
    data object PasswordCompleted : AccountSecurityEvent
}
