/*
 * Success wraps a value; Failure wraps an AuthError and, typed Nothing, fits any T.
 */
package com.oblafen.ring.domain.auth

sealed interface EmailAuthResult<out T> {
    data class Success<T>(val value: T) : EmailAuthResult<T>
    data class Failure(val error: AuthError) : EmailAuthResult<Nothing>
}
