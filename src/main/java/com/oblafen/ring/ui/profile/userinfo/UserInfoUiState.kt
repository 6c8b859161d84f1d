/*
 * Holds profile fields with default values, plus a save-success flag and an optional toast
 * message.
 */
package com.oblafen.ring.ui.profile.userinfo

data class UserInfoUiState(
    val nickname: String = "",
    val height: Int = 170,
    val weight: Int = 65,
    val sex: Int = 0,
    val age: Int = 28,
    val skinColor: Int = 2,
    val saveSuccess: Boolean = false,
    val toastMessage: String? = null
)
