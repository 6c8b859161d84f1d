/*
 * Declares info, warning and error logging, where error also takes the causing throwable.
 */
package com.oblafen.ring.data.session

/**
 * 会话存储所用日志后端的抽象。
 */
internal interface SessionStoreLogger {
    fun info(message: String)

    fun warning(message: String)

    fun error(message: String, throwable: Throwable)
}
