/*
 * Names the three auth screens: login, registration and password reset.
 */
package com.oblafen.ring.ui.login

enum class AuthScreen {
    LOGIN,
    REGISTER,
    RESET_PASSWORD
}
