package com.oblafen.ring.data.cloud.batch

/**
 * An Exception with a required message and an optional cause.
 */
class CloudHealthException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
