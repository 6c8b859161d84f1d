/*
 * Sorts server codes and HTTP statuses so callers can choose between re-authenticating, retrying
 * or giving up.
 */
package com.oblafen.ring.data.remote.error

/**
 * AUTH_ERROR counts here as a token error alongside the three token-specific codes.
 */
fun isTokenError(code: String): Boolean = code == ServerErrorCode.TOKEN_INVALID
    || code == ServerErrorCode.TOKEN_EXPIRED
    || code == ServerErrorCode.REFRESH_TOKEN_USED
    || code == ServerErrorCode.AUTH_ERROR

/**
 * A new list is built on each call, and statuses such as 400 or 401 return false.
 */
fun isRetryableHttpStatus(status: Int): Boolean = status in listOf(408, 429, 500, 502, 503, 504)

fun isPermanentBusinessError(code: String): Boolean = code == ServerErrorCode.PARAM_ERROR
    || code == ServerErrorCode.DEVICE_MAC_NOT_AVAILABLE
    || code == ServerErrorCode.DEVICE_ALREADY_BOUND
    || code == ServerErrorCode.RECORD_VALIDATE_ERROR
