/*
 * Records one device connection attempt as a Gson-serialised object, identified by a client-side
 * event id and the device MAC address.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * connectedAt, connectionResult and reconnectAttempt must be given; disconnectedAt,
 * disconnectReason and appSessionId are nullable and default to null when omitted.
 */
data class ConnectionEvent(
    @SerializedName("clientEventId")
    val clientEventId: String,
    @SerializedName("macAddress")
    val macAddress: String,
    @SerializedName("connectedAt")
    val connectedAt: Long,
    @SerializedName("disconnectedAt")
    val disconnectedAt: Long? = null,
    @SerializedName("disconnectReason")
    val disconnectReason: String? = null,
    @SerializedName("connectionResult")
    val connectionResult: Boolean,
    @SerializedName("reconnectAttempt")
    val reconnectAttempt: Long,
    @SerializedName("appSessionId")
    val appSessionId: String? = null
)
