/*
 * Names the profile screens: ROOT plus the GENERAL and HELP pages.
 */
package com.oblafen.ring.ui.profile

/**
 * 个人中心页面类型。
 */
enum class ProfilePage {
    ROOT,
    GENERAL,
    HELP
}
