/*
 * Passes token refresh log messages to AppLogger at matching levels, all under one fixed tag so
 * they can be filtered together.
 */
package com.oblafen.ring.data.remote.auth

import com.oblafen.ring.core.logging.AppLogger

internal object AndroidTokenRefreshLogger : TokenRefreshLogger {
    override fun debug(message: String) = AppLogger.d(TAG, message)
    override fun info(message: String) = AppLogger.i(TAG, message)
    override fun warning(message: String) = AppLogger.w(TAG, message)
    override fun error(message: String, throwable: Throwable) = AppLogger.e(TAG, message, throwable)

    private const val TAG = "TokenRefreshCoordinator"
}
