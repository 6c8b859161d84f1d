/*
 * Receives the coordinator's refresh log messages at four levels, with a throwable for errors.
 */
package com.oblafen.ring.data.remote.auth

/**
 * Token 刷新日志接口。
 */
interface TokenRefreshLogger {
    fun debug(message: String)

    fun info(message: String)

    fun warning(message: String)

    fun error(message: String, throwable: Throwable)
}
