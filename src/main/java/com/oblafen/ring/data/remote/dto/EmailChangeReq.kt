/*
 * Request body for changing the email: the new address, its code and the current password.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class EmailChangeReq(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("currentPassword") val currentPassword: String,
)
