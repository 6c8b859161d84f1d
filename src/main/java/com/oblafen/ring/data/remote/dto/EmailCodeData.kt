/*
 * Reply to a code request, where cooldownSeconds may be null but expiresInSeconds is not nullable.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class EmailCodeData(
    @SerializedName("cooldownSeconds") val cooldownSeconds: Long?,
    @SerializedName("expiresInSeconds") val expiresInSeconds: Long,
)
