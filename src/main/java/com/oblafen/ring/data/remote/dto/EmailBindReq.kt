/*
 * Request body that sends an email, its code and a password, together with a client user id and
 * the guest server user id to upgrade.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class EmailBindReq(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("password") val password: String,
    @SerializedName("clientUserId") val clientUserId: String,
    @SerializedName("upgradeGuestServerUserId") val upgradeGuestServerUserId: String,
)
