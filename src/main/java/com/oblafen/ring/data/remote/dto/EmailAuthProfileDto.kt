/*
 * Gson maps a JSON profile object onto these nullable fields by their serialized names, so any key
 * absent from the JSON leaves its field null.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class EmailAuthProfileDto(
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("heightCm") val heightCm: Long?,
    @SerializedName("weightKg") val weightKg: Long?,
    @SerializedName("sex") val sex: Long?,
    @SerializedName("age") val age: Long?,
    @SerializedName("clientUpdatedAt") val clientUpdatedAt: Long?,
)
