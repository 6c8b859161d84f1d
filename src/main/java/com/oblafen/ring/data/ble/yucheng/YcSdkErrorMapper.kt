/*
 * Converts vendor SDK codes into AppError: code 0 becomes an Sdk error carrying the message, or
 * "success" when none is given; any other code, including null, goes to ErrorMapper. Connection
 * state numbers become Sdk errors that carry the state and detail in the message.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.error.ErrorMapper

object YcSdkErrorMapper {
    fun mapSdkError(code: Int?, message: String? = null): AppError {
        if (code == 0) return AppError.Sdk(code = 0, message = message ?: "success")
        return ErrorMapper.fromSdkError(code = code, message = message)
    }

    fun mapConnectStateToError(state: Int, detail: String? = null): AppError {
        return AppError.Sdk(code = state, message = "connect state=$state, detail=$detail")
    }
}
