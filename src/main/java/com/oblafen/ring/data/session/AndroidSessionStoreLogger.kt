/*
 * Forwards session-store log messages to AppLogger at info, warning and error level, always under
 * the tag "SecureSessionStore".
 */
package com.oblafen.ring.data.session

import com.oblafen.ring.core.logging.AppLogger

internal object AndroidSessionStoreLogger : SessionStoreLogger {
    override fun info(message: String) {
        AppLogger.i("SecureSessionStore", message)
    }

    override fun warning(message: String) {
        AppLogger.w("SecureSessionStore", message)
    }

    override fun error(message: String, throwable: Throwable) {
        AppLogger.e("SecureSessionStore", message, throwable)
    }
}
