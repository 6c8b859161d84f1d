/*
 * Forwards each CloudAuthLogger level to the matching AppLogger call under one fixed tag.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.logging.AppLogger

/**
 * The default logger of CloudAuthRepository. All levels share one tag.
 */
internal object AndroidCloudAuthLogger : CloudAuthLogger {
    override fun debug(message: String) {
        AppLogger.d("CloudAuthRepository", message)
    }

    override fun info(message: String) {
        AppLogger.i("CloudAuthRepository", message)
    }

    override fun warning(message: String) {
        AppLogger.w("CloudAuthRepository", message)
    }

    /**
     * Only the error level takes a throwable, and it is passed on as given, null included.
     */
    override fun error(message: String, throwable: Throwable?) {
        AppLogger.e("CloudAuthRepository", message, throwable)
    }
}
