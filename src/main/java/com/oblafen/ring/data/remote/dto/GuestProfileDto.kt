package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 游客会话携带的本地资料；键名与 EmailAuthProfileDto / UpdateProfileReq 一致 */
data class GuestProfileDto(
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("heightCm") val height: Long?,
    @SerializedName("weightKg") val weight: Long?,
    @SerializedName("sex") val sex: Long?,
    @SerializedName("age") val age: Long?,
    @SerializedName("clientUpdatedAt") val updatedAt: Long,
)
