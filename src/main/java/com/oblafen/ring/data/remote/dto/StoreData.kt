package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 设备授权/绑定返回的门店信息；两项都可能缺省 */
data class StoreData(
    @SerializedName("code") val code: String?,
    @SerializedName("name") val name: String?,
)
