/*
 * Holds one immutable snapshot of the account security form: entered email, code and passwords,
 * per-field visibility toggles, sending and submitting flags, code cooldown in seconds and the
 * current auth error.
 */
package com.oblafen.ring.ui.profile.account

import com.oblafen.ring.domain.auth.AuthError

data class AccountSecurityUiState(
  val email: String = "",
  val code: String = "",
  val currentPassword: String = "",
  val newPassword: String = "",
  val confirmationPassword: String = "",
  val showCurrentPassword: Boolean = false,
  val showNewPassword: Boolean = false,
  val showConfirmationPassword: Boolean = false,
  val isSendingCode: Boolean = false,
  val isSubmitting: Boolean = false,
  val codeCooldownSeconds: Int = 0,
  val error: AuthError? = null,
)
