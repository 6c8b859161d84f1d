/*
 * Gson maps the JSON key avatarUrl onto this single string property.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadAvatarData(
    @SerializedName("avatarUrl")
    val avatarUrl: String
)
