/*
 * Request body pairing an email and a code with the new password, all required strings.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class PasswordResetReq(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("newPassword") val newPassword: String
)
