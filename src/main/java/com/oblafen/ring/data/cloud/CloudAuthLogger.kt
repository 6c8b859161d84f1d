/*
 * Four-level logging contract; only error also takes an optional throwable.
 */
package com.oblafen.ring.data.cloud

/**
 * 日志接口
 */
interface CloudAuthLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warning(message: String)
    fun error(message: String, throwable: Throwable?)
}
