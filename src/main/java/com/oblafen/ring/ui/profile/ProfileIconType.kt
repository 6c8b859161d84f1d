/*
 * Picks the icon drawn beside a profile list item; NONE is the item default.
 */
package com.oblafen.ring.ui.profile

/**
 * 列表项图标类型。
 */
enum class ProfileIconType {
    NONE,
    USER_INFO,
    LOCALE_SETTINGS,
    UNIT_SETTINGS,
    EMAIL,
    DEVICE,
    FIRMWARE,
    VERSION,
    HEALTH_SETTINGS,
    BLOOD_SUGAR,
    PRIVACY,
    ABOUT,
    LOG_UPLOAD,
    DEBUG,
}
