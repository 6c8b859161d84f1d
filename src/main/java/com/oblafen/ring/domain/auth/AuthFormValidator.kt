/*
 * Pure checks for login and registration fields, with emails trimmed and lowercased before
 * testing.
 */
package com.oblafen.ring.domain.auth

object AuthFormValidator {
    private val EMAIL_PATTERN = Regex(
        "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$",
        RegexOption.IGNORE_CASE,
    )

    fun normalizeEmail(value: String): String = value.trim().lowercase()

    fun isValidEmail(value: String): Boolean {
        val email = normalizeEmail(value)
        // The length cap applies to the whole normalized address, and the pattern needs a dot and
        // a top-level part of two or more letters.
        return email.isNotEmpty() && email.length <= 254 && EMAIL_PATTERN.matches(email)
    }

    fun isValidVerificationCode(value: String): Boolean {
        // Char.isDigit accepts any Unicode digit, not only ASCII 0-9.
        return value.length == 6 && value.all(Char::isDigit)
    }

    /**
     * For example, "abc12345" passes, while "abcdefgh" fails for lacking a digit.
     */
    fun isValidRegistrationPassword(value: String): Boolean {
        return value.length in 8..20 &&
            value.none(Char::isWhitespace) &&
            value.any(Char::isLetter) &&
            value.any(Char::isDigit)
    }
}
