/*
 * Request body carrying the single MAC address to be checked.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CheckDeviceMacReq(
    @SerializedName("macAddress")
    val macAddress: String
)
