/*
 * Defines the string codes that server responses are compared against, with "0" for success and
 * five-digit codes grouped by leading digits. Because the values are strings, a match needs the
 * exact text, so a numeric 0 or a padded value would not match.
 */
package com.oblafen.ring.data.remote.error

object ServerErrorCode {
    const val SUCCESS = "0"

    const val PARAM_ERROR = "10001"
    const val AUTH_ERROR = "10002"
    const val FORBIDDEN_ERROR = "10003"
    const val NOT_FOUND_ERROR = "10004"
    /**
     * SERVER_ERROR is declared last in its group but has the lowest value, 10000.
     */
    const val SERVER_ERROR = "10000"

    const val USER_EXIST = "20001"
    const val USER_NOT_FOUND = "20002"
    const val TOKEN_INVALID = "20003"
    const val TOKEN_EXPIRED = "20004"
    const val REFRESH_TOKEN_USED = "20005"

    const val DEVICE_NOT_FOUND = "30001"
    const val DEVICE_NOT_BOUND = "30002"
    const val DEVICE_MAC_NOT_AVAILABLE = "30003"
    const val DEVICE_ALREADY_BOUND = "30004"
    const val DEVICE_ACCESS_DENIED = "30005"

    const val BATCH_ID_DUPLICATE = "40001"
    const val BATCH_SIZE_EXCEED = "40002"
    const val RECORD_VALIDATE_ERROR = "40003"
    const val RECORD_DUPLICATE = "40004"
    const val RECORD_NOT_FOUND = "40005"
    const val TRANSACTION_ROLLBACK = "40006"

    const val RATE_LIMIT = "42901"

    /**
     * The 21xxx codes are declared after the 4xxxx block but fall between 20005 and 30001, so
     * declaration order does not follow numeric order.
     */
    const val EMAIL_ALREADY_BOUND = "21001"
    const val EMAIL_NOT_FOUND = "21002"
    const val EMAIL_CODE_INVALID = "21003"
    const val EMAIL_CODE_EXPIRED = "21004"
    const val EMAIL_CODE_CONSUMED = "21005"
    const val EMAIL_SEND_TOO_FREQUENT = "21006"
    const val PASSWORD_INVALID = "21007"
    const val GUEST_UPGRADE_CONFLICT = "21008"
    const val LOGIN_LOCKED = "21009"
}
