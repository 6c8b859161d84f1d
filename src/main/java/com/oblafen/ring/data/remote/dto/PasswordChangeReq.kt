/*
 * Request body holding the current and new password under fixed JSON keys.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class PasswordChangeReq(
    @SerializedName("currentPassword") val currentPassword: String,
    @SerializedName("newPassword") val newPassword: String
)
