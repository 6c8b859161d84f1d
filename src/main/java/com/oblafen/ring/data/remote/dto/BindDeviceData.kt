/*
 * Maps a device JSON payload through Gson, nesting BrandData and a StoreData that is null when the
 * store key is absent.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class BindDeviceData(
    @SerializedName("serverDeviceId") val serverDeviceId: String,
    @SerializedName("brand") val brand: BrandData,
    @SerializedName("store") val store: StoreData? = null,
    @SerializedName("isBound") val isBound: Boolean,
    @SerializedName("isAutoConnectTarget") val isAutoConnectTarget: Boolean
)
