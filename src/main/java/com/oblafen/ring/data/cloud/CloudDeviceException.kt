package com.oblafen.ring.data.cloud

/**
 * 设备相关异常；code is the server's business code when the server refused the call.
 */
data class CloudDeviceException(override val message: String, val code: String = "") : Exception(message)
