/*
 * Sends connection events to the server as one JSON list named events.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadConnectionEventsReq(
    @SerializedName("events")
    val events: List<ConnectionEvent>,
)
