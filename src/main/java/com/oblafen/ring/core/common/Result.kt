/*
 * Wraps an outcome as either a data-carrying Success or an AppError Failure; Failure is a Result
 * of Nothing, so covariance lets it stand in for a Result of any type.
 */
package com.oblafen.ring.core.common

import com.oblafen.ring.core.error.AppError

/**
 * 应用层统一结果：成功携带数据，失败携带 [AppError]。
 */
sealed interface Result<out T> {
    data class Success<T>(val data: T) : Result<T>
    data class Failure(val error: AppError) : Result<Nothing>

    companion object {
        fun <T> success(value: T): Result<T> = Success(value)
    }
}
