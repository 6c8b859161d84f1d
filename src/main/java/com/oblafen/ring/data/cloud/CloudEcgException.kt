package com.oblafen.ring.data.cloud

/**
 * ECG 服务异常
 */
data class CloudEcgException(override val message: String) : Exception(message)
