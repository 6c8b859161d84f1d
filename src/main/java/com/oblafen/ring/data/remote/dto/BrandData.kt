package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 设备授权/绑定返回的品牌信息 */
data class BrandData(
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
)
