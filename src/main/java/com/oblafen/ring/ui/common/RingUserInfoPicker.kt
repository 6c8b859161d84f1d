/*
 * Names the profile fields that each get their own wheel-picker option list.
 */
package com.oblafen.ring.ui.common

enum class RingUserInfoPicker {
    Sex,
    Height,
    Weight,
    Age,
    SkinColor,
}
