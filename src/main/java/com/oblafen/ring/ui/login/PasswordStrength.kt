/*
 * Password grades ordered from empty, then weak and medium, to strong.
 */
package com.oblafen.ring.ui.login

enum class PasswordStrength {
    EMPTY,
    WEAK,
    MEDIUM,
    STRONG,
}
