/*
 * Gson-mapped reply to a device MAC check, pairing the address with its brand and an optional
 * store.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CheckDeviceMacData(
    @SerializedName("macAddress")
    val macAddress: String,
    @SerializedName("brand")
    val brand: BrandData,
    @SerializedName("store")
    val store: StoreData? = null
)
