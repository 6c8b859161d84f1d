package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 更新用户信息（昵称/头像/性别/年龄/身高/体重） 请求体 */
data class UpdateProfileReq(
    @SerializedName("nickname")        val nickname: String? = null,
    @SerializedName("avatarUrl")       val avatarUrl: String? = null,
    @SerializedName("heightCm")        val heightCm: Long? = null,
    @SerializedName("weightKg")        val weightKg: Long? = null,
    @SerializedName("sex")             val sex: Long? = null,
    @SerializedName("age")             val age: Long? = null,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long,
)
