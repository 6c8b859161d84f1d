package com.oblafen.ring.data.ble.command

import com.oblafen.ring.core.error.AppError

/**
 * Convert [Result] to [RingResult] with a custom error mapper.
 */
fun <T> Result<T>.toRingResult(
    mapError: (Throwable) -> AppError = { AppError.Unknown(it) }
): RingResult<T> {
    // The exception is checked first, so getOrThrow cannot throw here, and a null success value
    // still counts as success.
    val exception = this.exceptionOrNull()
    return if (exception == null) {
        RingResult.Success(this.getOrThrow())
    } else {
        RingResult.Failed.fromAppError(mapError(exception))
    }
}
