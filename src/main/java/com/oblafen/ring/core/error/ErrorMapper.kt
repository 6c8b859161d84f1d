package com.oblafen.ring.core.error

object ErrorMapper {
    /**
     * Every throwable becomes Unknown, whatever its type.
     */
    fun fromThrowable(throwable: Throwable): AppError {
        // 任意异常统一包装为未知错误，保留原始 Throwable。
        return AppError.Unknown(throwable)
    }

    /**
     * Code and message pass through unchanged. Message defaults to null.
     */
    fun fromSdkError(code: Int?, message: String? = null): AppError {
        // SDK 错误码和信息原样带入 SDK 错误。
        return AppError.Sdk(code, message)
    }

    fun fromNetworkError(code: Int?, message: String? = null): AppError {
        // 网络错误码和信息原样带入网络错误，避免 UI 直接依赖 HTTP 细节。
        return AppError.Network(code, message)
    }
}
