/*
 * Request body whose only field, clientUpdatedAt, is a required Long.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class SetAutoConnectReq(
    @SerializedName("clientUpdatedAt")
    val clientUpdatedAt: Long
)
