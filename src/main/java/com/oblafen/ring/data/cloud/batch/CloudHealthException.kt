package com.oblafen.ring.data.cloud.batch

/**
 * An Exception with a required message and an optional cause; code is the server's business code
 * when the server refused the batch.
 */
class CloudHealthException(
    message: String,
    cause: Throwable? = null,
    val code: String = "",
) : Exception(message, cause)
