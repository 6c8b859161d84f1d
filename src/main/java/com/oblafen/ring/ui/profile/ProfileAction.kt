/*
 * Fixed set of four profile action kinds.
 */
package com.oblafen.ring.ui.profile

enum class ProfileAction {
    NAVIGATE, TOGGLE_DEVICE, LOGOUT, DEBUG
}
