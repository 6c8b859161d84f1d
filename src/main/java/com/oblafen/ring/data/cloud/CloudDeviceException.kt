package com.oblafen.ring.data.cloud

/**
 * 设备相关异常
 */
data class CloudDeviceException(override val message: String) : Exception(message)
